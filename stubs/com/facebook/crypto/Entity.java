// Stand-in for Conceal's Entity (com.facebook.crypto.Entity): a name bound to the encrypted data
// (authenticated with it), so data encrypted for one entity does not decrypt as another.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public final class Entity {
    private final String name;

    private Entity(String name) {
        this.name = name;
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_8);
    }
}
