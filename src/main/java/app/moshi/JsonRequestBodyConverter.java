package app.moshi;

import app.http.MediaType;
import app.io.Buffer;
import app.io.ByteString;
import app.retrofit.ByteStringRequestBody;
import app.retrofit.Converter;
import app.util.MediaTypes;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonUtf8Writer;

import java.io.IOException;

public final class JsonRequestBodyConverter implements Converter {
    public static final MediaType MEDIA_TYPE = MediaTypes.parse("application/json; charset=UTF-8");
    public final JsonAdapter adapter;

    public JsonRequestBodyConverter(JsonAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        Buffer buffer = new Buffer();
        // Writes UTF-8 straight into the in-memory buffer, matching the charset in the media type.
        this.adapter.toJson(new JsonUtf8Writer(buffer), value);
        // Drains the whole buffer into one immutable byte string for the request body.
        ByteString content = buffer.readByteString(buffer.size);
        return new ByteStringRequestBody(MEDIA_TYPE, content);
    }
}
