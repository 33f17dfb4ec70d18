/*
 * Parses a Retrofit response body into a value with a Moshi adapter, skipping a leading UTF-8 byte
 * order mark and rejecting bodies that have data left after the first JSON value.
 */
package app.moshi;

import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.ByteString;
import retrofit2.Converter;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;

import java.io.IOException;

public final class JsonResponseBodyConverter implements Converter {
    public static final ByteString UTF8_BOM = ByteString.decodeHex("EFBBBF");
    public final JsonAdapter adapter;

    public JsonResponseBodyConverter(JsonAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        ResponseBody body = (ResponseBody) value;
        BufferedSource source = body.source();
        try {
            ByteString bom = UTF8_BOM;
            // Skip a leading UTF-8 byte order mark.
            if (source.rangeEquals(0, bom)) {
                source.skip(bom.size());
            }
            JsonReader reader = JsonReader.of(source);
            Object result = this.adapter.fromJson(reader);
            // A trailing value, as in the body {}{}, leaves the reader short of the end of the
            // document, and the exception below is thrown.
            if (reader.peek() == JsonReader.Token.END_DOCUMENT) {
                return result;
            }
            throw new JsonDataException("JSON document was not fully consumed.");
        } finally {
            // The body is closed on every path, including parse failures and the
            // not-fully-consumed case.
            body.close();
        }
    }
}
