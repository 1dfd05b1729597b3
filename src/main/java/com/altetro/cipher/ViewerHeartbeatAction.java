package com.altetro.cipher;

/** Records a viewer claim on the running LocationService (posted by LocationBridge). */
final class ViewerHeartbeatAction extends kotlin.jvm.internal.Lambda
    implements kotlin.jvm.functions.Function1 {
    public final long expiresAtMs;
    public final String viewerKey;

    @Override
    public final Object invoke(Object obj) {
        LocationService service = (LocationService) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(service, "service");
        service.viewerHeartbeat(viewerKey, expiresAtMs);
        return kotlin.Unit.INSTANCE;
    }

    public ViewerHeartbeatAction(long expiresAtMs, String viewerKey) {
        super(1);
        this.expiresAtMs = expiresAtMs;
        this.viewerKey = viewerKey;
    }
}
