/*
 * Contract for a serializer that exposes its descriptor and writes a value through an encoder.
 */
package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface CustomSerializer {
    SerialDescriptor getDescriptor();

    void serialize(Encoder encoder, Object value);
}
