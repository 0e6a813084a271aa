/*
 * Plain unit tests, without Robolectric, for MiniKlapa's page error parser and for how ContactMap
 * prints.
 */
package si.obdanix.miniklapasms;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MiniKlapaTest {

    @Test
    public void dobiNapako() {
        // the page's bytes arrive one char each, as MiniKlapaTask reads them
        String stran = new String("<div class=\"error\"> Številka ni veljavna </div>".getBytes(StandardCharsets.UTF_8),
                StandardCharsets.ISO_8859_1);
        assertEquals("Številka ni veljavna", MiniKlapa.dobiNapako(stran));
        assertEquals("", MiniKlapa.dobiNapako("<p>Koda je bila poslana.</p>"));
    }

    @Test
    public void contactMapIzpiseImeInStevilko() {
        ContactMap kontakt = new ContactMap();
        // An empty map prints as a plain map; with name and number set, only those two show and
        // the type is left out.
        assertEquals("{}", kontakt.toString());
        kontakt.put(Tag.TIP.name(), "(mobilni)");
        kontakt.put(Tag.TELEFONSKA.name(), "041111222");
        kontakt.put(Tag.IME.name(), "Ana");
        assertEquals("Ana <041111222>", kontakt.toString());
    }
}
