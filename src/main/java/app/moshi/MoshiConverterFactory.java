/*
 * Builds Retrofit converters backed by Moshi: for each request or response type it asks the shared
 * Moshi instance for an adapter keyed by the type and its JSON-qualifier annotations, then wraps
 * that adapter in the JSON request or response converter. Annotations without the qualifier marker
 * play no part in choosing the adapter.
 */
package app.moshi;

import retrofit2.Converter;
import retrofit2.Retrofit;

import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MoshiConverterFactory extends Converter.Factory {
    public final Moshi moshi;

    public MoshiConverterFactory(Moshi moshi) {
        this.moshi = moshi;
    }

    public static MoshiConverterFactory create(Moshi moshi) {
        return new MoshiConverterFactory(moshi);
    }

    // Collects the annotations that are themselves marked as JSON qualifiers.
    public static Set<Annotation> jsonAnnotations(Annotation[] annotations) {
        // The set is created lazily, so with no qualifiers no set is allocated and the empty set
        // is returned; a LinkedHashSet keeps the annotations in declaration order.
        Set<Annotation> set = null;
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().isAnnotationPresent(JsonQualifier.class)) {
                if (set == null) {
                    set = new LinkedHashSet();
                }
                set.add(annotation);
            }
        }
        return set != null ? Collections.unmodifiableSet(set) : Collections.emptySet();
    }

    @Override
    public Converter requestBodyConverter(Type type, Annotation[] annotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Only the parameter annotations are checked for qualifiers; method annotations do not
        // affect which adapter is chosen.
        return new JsonRequestBodyConverter(this.moshi.adapter(type, jsonAnnotations(annotations), null));
    }

    @Override
    public Converter responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new JsonResponseBodyConverter(this.moshi.adapter(type, jsonAnnotations(annotations), null));
    }
}
