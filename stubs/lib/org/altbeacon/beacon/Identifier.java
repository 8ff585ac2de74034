/*
 * Stand-in for the AltBeacon library (a device library that no registry serves): a beacon
 * identifier, a UUID or a 16-bit number.
 */
package org.altbeacon.beacon;

import java.io.Serializable;
import java.util.UUID;

public class Identifier implements Serializable {

    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String value) {
        // There is no format check here. AltBeacon rejects values it cannot parse.
        return new Identifier(value.toLowerCase());
    }

    public static Identifier fromInt(int value) {
        return new Identifier(Integer.toString(value));
    }

    public UUID toUuid() {
        return UUID.fromString(value);
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
