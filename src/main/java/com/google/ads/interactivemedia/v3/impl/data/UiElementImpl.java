/*
 * Wraps a single element name as a value object that is read from and written to JSON as a bare
 * string through a Gson type adapter, with equality based on that name alone.
 */
package com.google.ads.interactivemedia.v3.impl.data;

import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.gson.TypeAdapter;
import com.google.ads.interactivemedia.v3.gson.stream.JsonToken;

import java.io.IOException;

/** Implementation of {@link UiElement} */
public class UiElementImpl implements UiElement {
  public static final TypeAdapter<UiElementImpl> GSON_TYPE_ADAPTER =
      new TypeAdapter<UiElementImpl>() {
        @Override
        public UiElementImpl read(com.google.ads.interactivemedia.v3.gson.stream.JsonReader in)
            throws IOException {
          // A JSON null has to be consumed with nextNull before returning null, otherwise the
          // reader is left sitting on the null token.
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
          } else {
            return new UiElementImpl(in.nextString());
          }
        }

        @Override
        public void write(
            com.google.ads.interactivemedia.v3.gson.stream.JsonWriter out, UiElementImpl uiElement)
            throws IOException {
          if (uiElement == null) {
            out.nullValue();
          } else {
            // The name is written as a plain string, not an object, so write and read round-trip:
            // a name "skip" becomes the JSON value "skip".
            out.value(uiElement.getName());
          }
        }
      };

  private final String name;

  public UiElementImpl(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o != null && o instanceof UiElementImpl && name.equals(((UiElementImpl) o).name));
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int hashCode() {
    return com.google.c.a.e.a(name);
  }

  @Override
  public String toString() {
    return "UiElementImpl[name=" + name + "]";
  }
}
