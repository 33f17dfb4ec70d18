package androidx.work.impl.model;

import java.util.HashMap;

import k3.l_2;

public final class a_2 implements l_2 {
    public final int b;
    public final RawWorkInfoDao_Impl c;

    public a_2(RawWorkInfoDao_Impl rawWorkInfoDao_Impl, int i) {
        this.b = i;
        this.c = rawWorkInfoDao_Impl;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 calls RawWorkInfoDao_Impl.b and every other kind calls a. The argument must be a
        // HashMap, or the cast throws.
        switch (this.b) {
            case 0:
                return RawWorkInfoDao_Impl.b(this.c, (HashMap) obj);
            default:
                return RawWorkInfoDao_Impl.a(this.c, (HashMap) obj);
        }
    }
}
