/*
 * Stand-in for the AltBeacon library (a device library that no registry serves): a monitored
 * region, the beacons whose identifiers match; a null identifier matches any value.
 */
package org.altbeacon.beacon;

import java.io.Serializable;
import java.util.Objects;

public class Region implements Serializable {

    private final String uniqueId;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Region)) {
            return false;
        }
        Region r = (Region) o;
        // This compares identifiers too. AltBeacon treats regions as equal by unique id alone.
        return uniqueId.equals(r.uniqueId) && Objects.equals(id1, r.id1) && Objects.equals(id2, r.id2)
                && Objects.equals(id3, r.id3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, id1, id2, id3);
    }

    @Override
    public String toString() {
        return uniqueId + " " + id1 + " " + id2 + " " + id3;
    }
}
