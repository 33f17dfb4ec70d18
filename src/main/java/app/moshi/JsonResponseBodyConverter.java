package app.moshi;

import app.bytes.ByteStrings;
import app.http.ResponseBody;
import app.io.BufferedSource;
import app.io.ByteString;
import app.retrofit.Converter;
import app.retrofit.JsonFormatException;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonUtf8Reader;

import java.io.IOException;

public final class JsonResponseBodyConverter implements Converter {
    public static final ByteString UTF8_BOM = ByteStrings.decodeHex("EFBBBF");
    public final JsonAdapter adapter;

    public JsonResponseBodyConverter(JsonAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Object convert(Object value) throws IOException {
        ResponseBody body = (ResponseBody) value;
        BufferedSource source = body.source();
        // The body is closed on every path, including adapter failures and the unconsumed-document
        // error.
        try {
            ByteString bom = UTF8_BOM;
            // Skip a leading UTF-8 byte order mark.
            if (source.startsWith(bom)) {
                source.skip(bom.data.length);
            }
            JsonUtf8Reader reader = new JsonUtf8Reader(source);
            Object fromJson = this.adapter.fromJson(reader);
            // Trailing tokens after the first value are rejected, not silently ignored; an input
            // of "{}{}" fails here.
            if (reader.peek() == JsonReader.Token.END_DOCUMENT) {
                return fromJson;
            }
            throw new JsonFormatException("JSON document was not fully consumed.");
        } finally {
            body.close();
        }
    }
}
