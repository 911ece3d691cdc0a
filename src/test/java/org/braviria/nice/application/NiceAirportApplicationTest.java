/*
 * Checks that gaStringFormat strips accents, turns apostrophes and symbol runs into single spaces,
 * trims the ends, and keeps slashes, underscores and digits.
 */
package org.braviria.nice.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NiceAirportApplicationTest {

    @Test
    public void gaStringFormatDropsAccentsAndCollapsesOtherCharacters() {
        assertEquals("Acces a l aeroport", NiceAirportApplication.gaStringFormat("Accès à l'aéroport!"));
        assertEquals("Vols/Depart_2 T1", NiceAirportApplication.gaStringFormat("  Vols/Départ_2 -- T1 "));
    }
}
