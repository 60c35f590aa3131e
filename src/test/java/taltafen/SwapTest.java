/*
 * The <-> command turns the direction and switches the index to the new source language. While
 * swapped, French words are found, even without their accent, and English ones are not, until <->
 * is pressed again.
 */
package taltafen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import emu.Phone;

public class SwapTest {

    @Test
    public void swapTurnsTheDirectionAndTheIndex() throws Exception {
        Dict.start();
        Phone.command("<->");
        assertEquals("Français -> English", Dict.form().get(0).getLabel());
        assertEquals(": apple\n", Dict.find("pomme"));
        assertEquals(": hospital\n", Dict.find("hopital"));
        assertEquals(": Word not found.\n", Dict.find("apple"));
        Phone.command("<->");
        assertEquals("English -> Français", Dict.form().get(0).getLabel());
        assertEquals(": pomme\n", Dict.find("apple"));
    }
}
