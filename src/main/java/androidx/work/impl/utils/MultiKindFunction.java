/*
 * A single Function1 whose behaviour is fixed by the kind passed at construction. Kind 0
 * substitutes 0L for a null argument. Kind 1 fills a serial descriptor builder with five JSON
 * element slots. Kind 2 renders a map entry as a quoted key, a colon and the element text. Kind 3
 * forwards a string to ModuleMessagingPushFCM.a, and any other kind narrows a coroutine context
 * element to a dispatcher. Each branch casts its argument to the type it expects, so the wrong
 * argument type throws ClassCastException.
 */
package androidx.work.impl.utils;

import kotlin.coroutines.CoroutineContext;

import kotlinx.serialization.json.JsonElement;

import kotlinx.serialization.json.internal.StringOpsKt;

import io.customer.messagingpush.ModuleMessagingPushFCM;

import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;

import kotlin.Unit;

public final class MultiKindFunction implements Function1 {
    /**
     * Set once in the constructor and switched on in every call; values outside 0 to 3 all reach
     * the dispatcher branch.
     */
    public final int kind;

    public MultiKindFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Example: null yields the boxed Long 0, and any non-null object comes back
                // unchanged.
                return obj != null ? obj : 0L;
            case 1:
                kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder descriptorBuilder = (kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder) obj;
                // getClass() only forces a NullPointerException here when the builder is null,
                // before any element is added.
                descriptorBuilder.getClass();
                // The five elements reuse the JsonElement serializer's own element descriptors at
                // indices 0 to 4, so the order here must match that descriptor; each is added with
                // no annotations and as non-optional.
                descriptorBuilder.element("JsonPrimitive", JsonElement.Companion.serializer().getDescriptor().getElementDescriptor(0), java.util.Collections.emptyList(), false);
                descriptorBuilder.element("JsonNull", JsonElement.Companion.serializer().getDescriptor().getElementDescriptor(1), java.util.Collections.emptyList(), false);
                descriptorBuilder.element("JsonLiteral", JsonElement.Companion.serializer().getDescriptor().getElementDescriptor(2), java.util.Collections.emptyList(), false);
                descriptorBuilder.element("JsonObject", JsonElement.Companion.serializer().getDescriptor().getElementDescriptor(3), java.util.Collections.emptyList(), false);
                descriptorBuilder.element("JsonArray", JsonElement.Companion.serializer().getDescriptor().getElementDescriptor(4), java.util.Collections.emptyList(), false);
                return Unit.INSTANCE;
            case 2:
                Map.Entry entry = (Map.Entry) obj;
                entry.getClass();
                String key = (String) entry.getKey();
                JsonElement jsonElement = (JsonElement) entry.getValue();
                StringBuilder sb = new StringBuilder();
                // printQuoted writes the key, so the result reads as the key, a colon, then the
                // element's toString.
                StringOpsKt.printQuoted(sb, key);
                sb.append(':');
                sb.append(jsonElement);
                return sb.toString();
            case 3:
                return ModuleMessagingPushFCM.a((String) obj);
            default:
                // Returns the element only when it is a CoroutineDispatcher, and null otherwise.
                CoroutineContext.Element element = (CoroutineContext.Element) obj;
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
        }
    }
}
