/*
 * Turns a value into an HTTP request body for Retrofit by writing it as JSON with a Moshi adapter
 * into an in-memory buffer, then wrapping those bytes with a fixed JSON media type.
 */
package app.moshi;

import okhttp3.MediaType;
import okio.Buffer;
import okio.ByteString;
import okhttp3.RequestBody;
import retrofit2.Converter;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public final class JsonRequestBodyConverter implements Converter {
    public static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
    public final JsonAdapter adapter;

    public JsonRequestBodyConverter(JsonAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        Buffer buffer = new Buffer();
        this.adapter.toJson(JsonWriter.of(buffer), value);
        // Reads every buffered byte, so the body is a fixed-length byte string before any upload
        // starts.
        ByteString content = buffer.readByteString(buffer.size());
        return RequestBody.create(MEDIA_TYPE, content);
    }
}
