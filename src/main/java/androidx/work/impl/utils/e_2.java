package androidx.work.impl.utils;

import b3.f_2;

import h4.m_2;

import i4.c0_2;

import io.customer.messagingpush.ModuleMessagingPushFCM;

import java.util.Map;

import k3.l_2;

import t3.q_2;

import x2.w_2;

public final class e_2 implements l_2 {
    public final int b;

    public e_2(int i) {
        this.b = i;
    }

    @Override
    public final Object invoke(Object obj) {
        // Each kind selects one function. Every kind above 3 falls to the default branch.
        switch (this.b) {
            case 0:
                return PreferenceUtils.a((Long) obj);
            case 1:
                e4.a_2 serializersModuleBuilder = (e4.a_2) obj;
                // getClass() here only forces a NullPointerException when the builder is null.
                serializersModuleBuilder.getClass();
                e4.a_2.a(serializersModuleBuilder, "JsonPrimitive", new m_2(new c2.a_2(4)));
                e4.a_2.a(serializersModuleBuilder, "JsonNull", new m_2(new c2.a_2(5)));
                e4.a_2.a(serializersModuleBuilder, "JsonLiteral", new m_2(new c2.a_2(6)));
                e4.a_2.a(serializersModuleBuilder, "JsonObject", new m_2(new c2.a_2(7)));
                e4.a_2.a(serializersModuleBuilder, "JsonArray", new m_2(new c2.a_2(8)));
                return w_2.a;
            case 2:
                Map.Entry entry = (Map.Entry) obj;
                // getClass() here only forces a NullPointerException when the entry is null.
                entry.getClass();
                String str = (String) entry.getKey();
                kotlinx.serialization.json.b_2 jsonElement = (kotlinx.serialization.json.b_2) entry.getValue();
                StringBuilder sb = new StringBuilder();
                // c0_2.a writes the key, so the result reads as the key, a colon, then the
                // element's toString.
                c0_2.a(sb, str);
                sb.append(':');
                sb.append(jsonElement);
                return sb.toString();
            case 3:
                return ModuleMessagingPushFCM.a((String) obj);
            default:
                // Returns the element only when it is a q_2, and null otherwise.
                f_2 element = (f_2) obj;
                return element instanceof q_2 ? (q_2) element : null;
        }
    }
}
