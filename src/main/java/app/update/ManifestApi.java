/*
 * Retrofit interface that fetches an UpdateManifest from a full URL given on each call, completing
 * through the supplied continuation.
 */
package app.update;

import com.mad.app.update.UpdateManifest;

import retrofit2.http.GET;
import retrofit2.http.Url;
import kotlin.coroutines.Continuation;

/** Interface for fetching the update manifest. */
public interface ManifestApi {
    @GET
    Object fetchManifest(@Url String url, Continuation<? super UpdateManifest> continuation);
}
