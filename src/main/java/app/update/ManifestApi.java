package app.update;

import com.mad.app.update.UpdateManifest;

import api.GET;
import api.Url;
import async.Continuation;

/** Interface for fetching the update manifest. */
public interface ManifestApi {
    /**
     * The url is used as given on each call, and the manifest is delivered through continuation.
     */
    @GET
    Object fetchManifest(@Url String url, Continuation<? super UpdateManifest> continuation);
}
