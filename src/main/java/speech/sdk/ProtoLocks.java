package speech.sdk;

import com.google.protobuf.nano.InternalNano;

/**
 * The lock the protos take to create their shared empty arrays once.
 */
public final class ProtoLocks {
    public static final Object LOCK = InternalNano.LAZY_INIT_LOCK;

    private ProtoLocks() {
    }
}
