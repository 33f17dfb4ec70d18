package androidx.work.impl.model;

import java.util.HashMap;

import k3.l_2;

public final class b_2 implements l_2 {
    public final int b;
    public final WorkSpecDao_Impl c;

    public b_2(WorkSpecDao_Impl workSpecDao_Impl, int i) {
        this.b = i;
        this.c = workSpecDao_Impl;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 calls WorkSpecDao_Impl.b and every other kind calls a. The argument must be a
        // HashMap, or the cast throws.
        switch (this.b) {
            case 0:
                return WorkSpecDao_Impl.b(this.c, (HashMap) obj);
            default:
                return WorkSpecDao_Impl.a(this.c, (HashMap) obj);
        }
    }
}
