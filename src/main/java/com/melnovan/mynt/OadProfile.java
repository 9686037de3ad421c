/*
 * Loads per-image version and image-name entries from the profile.json asset into an OadProfile.
 * OadProfileReader opens the asset as UTF-8, parses it with a lenient JsonReader and closes it;
 * parseProfile walks the top-level object for an "oad" object and hands each known chip key to
 * parseImage, which fills an OadImageInfo. Unknown keys are skipped, and sections absent from the
 * file leave the matching field null.
 */
package com.melnovan.mynt;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OadProfile {

    /**
     * Name of the asset read by readProfile, relative to the app's assets folder.
     */
    static final String PROFILE_FILE = "profile.json";

    public OadImageInfo cc254xImage;
    public OadImageInfo cc26xxImage;
    public OadImageInfo cc26xxGpsImage;
    public OadImageInfo esImage;

    @Override
    public String toString() {
        return String.format("{'oad':{'CC254x':%s,'CC26xx':%s, 'CC26xxGPS':%s}}", cc254xImage, cc26xxImage, cc26xxGpsImage);
    }

    public static class OadProfileReader {
        /**
         * The finally block closes the reader, and with it the asset stream, whether parsing
         * succeeds or throws; lenient mode lets the parser accept non-strict JSON such as
         * comments.
         */
        public OadProfile readProfile(Context context) throws IOException {
            JsonReader reader = openReader(context);
            reader.setLenient(true);
            try {
                return parseProfile(reader);
            } finally {
                reader.close();
            }
        }

        private OadProfile parseProfile(JsonReader reader) throws IOException {
            OadProfile profile = new OadProfile();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Example: {"oad":{"CC26xx":{"ver":3,"image":"a.bin"}}} sets cc26xxImage to
                // version 3 and image a.bin and leaves the other three fields null; a repeated key
                // keeps the last value.
                if (name.equals("oad")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("CC254x")) {
                            profile.cc254xImage = parseImage(reader);
                        } else if (name.equals("CC26xx")) {
                            profile.cc26xxImage = parseImage(reader);
                        } else if (name.equals("CC26xxGPS")) {
                            profile.cc26xxGpsImage = parseImage(reader);
                        } else if (name.equals("ES")) {
                            profile.esImage = parseImage(reader);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return profile;
        }

        /**
         * A missing ver leaves version 0 and a missing image leaves imageName null; ver must read
         * as an int or nextInt throws.
         */
        private OadImageInfo parseImage(JsonReader reader) throws IOException {
            OadImageInfo image = new OadImageInfo();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("ver")) {
                    image.version = reader.nextInt();
                } else if (name.equals("image")) {
                    image.imageName = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return image;
        }

        private JsonReader openReader(Context context) throws IOException {
            return new JsonReader(new InputStreamReader(openAsset(context,
                    PROFILE_FILE), "UTF-8"));
        }

        private InputStream openAsset(Context context, String path)
                throws IOException {
            return context.getAssets().open(path);
        }
    }

    public static class OadImageInfo {
        public int version;
        public String imageName;

        @Override
        public String toString() {
            return String.format("{'ver':%d,'image':'%s'}", version, imageName);
        }
    }

}
