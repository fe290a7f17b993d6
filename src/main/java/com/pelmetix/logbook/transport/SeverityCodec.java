/*
 * Converts Severity values to and from BSON strings for the MongoDB driver, writing each
 * constant's getValue() text and mapping stored text back by a case-insensitive match.
 */
package com.pelmetix.logbook.transport;

import com.pelmetix.logbook.model.Severity;

import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/** Stores {@link Severity} as its string value; unknown or blank strings decode to null. */
public final class SeverityCodec implements Codec<Severity> {

  @Override
  public Severity decode(BsonReader reader, DecoderContext decoderContext) {
    // The null is read off so the reader moves past this value before null is returned.
    if (reader.getCurrentBsonType() == BsonType.NULL) {
      reader.readNull();
      return null;
    }
    String raw = reader.readString();
    if (raw.isBlank()) {
      return null;
    }
    // A linear scan over the constants: stored "WARN" or "warn" would match a constant whose
    // getValue() is "warn", and unmatched text decodes to null rather than throwing.
    for (Severity severity : Severity.values()) {
      if (severity.getValue().equalsIgnoreCase(raw)) {
        return severity;
      }
    }
    return null;
  }

  @Override
  public void encode(BsonWriter writer, Severity value, EncoderContext encoderContext) {
    if (value == null) {
      writer.writeNull();
    } else {
      writer.writeString(value.getValue());
    }
  }

  @Override
  public Class<Severity> getEncoderClass() {
    return Severity.class;
  }
}
