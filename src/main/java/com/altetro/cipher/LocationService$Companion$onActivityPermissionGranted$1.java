package com.altetro.cipher;

/** Asks the running LocationService for activity transitions once the permission is granted. */
final class LocationService$Companion$onActivityPermissionGranted$1 extends kotlin.jvm.internal.Lambda
    implements kotlin.jvm.functions.Function1 {
    public static final LocationService$Companion$onActivityPermissionGranted$1 instance =
        new LocationService$Companion$onActivityPermissionGranted$1();

    @Override
    public final Object invoke(Object obj) {
        LocationService service = (LocationService) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(service, "service");
        service.requestActivityTransitions();
        return kotlin.Unit.INSTANCE;
    }

    LocationService$Companion$onActivityPermissionGranted$1() {
        super(1);
    }
}
