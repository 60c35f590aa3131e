/*
 * Drives the neighbour rows under a translation on the main form. Dict.rows joins the items from
 * index 2 on, and Dict.select fires one item as FIRE would. Each selection shifts the rows by one
 * entry, and the shifting stops at the end of the word list.
 */
package taltafen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NeighboursTest {

    @Test
    public void neighbourRowsShiftThroughTheWordListAndStopAtTheEnd() throws Exception {
        Dict.start();
        Dict.find("sun");
        assertEquals(" > sunflower - tournesol", Dict.rows());
        Dict.select(2);
        assertEquals(" < sunflower - tournesol\n > sunglasses - lunettes de soleil", Dict.rows());
        Dict.select(2);
        assertEquals(" < sun - soleil\n > sunflower - tournesol", Dict.rows());

        // zzz sorts past the last entry, so it is not found and only zoo is offered, as the row
        // above.
        assertEquals(": Word not found.\n", Dict.find("zzz"));
        assertEquals(" < zoo - zoo\n", Dict.rows());
        Dict.select(2);
        assertEquals(" < young - jeune\n > zoo - zoo", Dict.rows());
        // Firing the lower row, zoo, brings back the end state with nothing below it.
        Dict.select(3);
        assertEquals(" < zoo - zoo\n", Dict.rows());
        Dict.select(2);
        Dict.select(2);
        assertEquals(" < yesterday - hier\n > young - jeune", Dict.rows());
    }
}
