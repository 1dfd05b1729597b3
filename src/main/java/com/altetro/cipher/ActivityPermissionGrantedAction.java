package com.altetro.cipher;

/** Asks the running LocationService for activity transitions once the permission is granted. */
final class ActivityPermissionGrantedAction extends kotlin.jvm.internal.Lambda
    implements kotlin.jvm.functions.Function1 {
    public static final ActivityPermissionGrantedAction instance =
        new ActivityPermissionGrantedAction();

    @Override
    public final Object invoke(Object obj) {
        LocationService service = (LocationService) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(service, "service");
        service.requestActivityTransitions();
        return kotlin.Unit.INSTANCE;
    }

    ActivityPermissionGrantedAction() {
        super(1);
    }
}
