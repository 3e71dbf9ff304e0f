/*
 * Walks the menus from the first start: the language menu the right soft key can't leave, the
 * sound question, the title menu, options for vibration and language, help, and Atlas's text
 * wrapping. The game starts once and the methods run in name order, each beginning on the screen
 * the one before left. After c the game shows language 1, whose texts the wrapping checks read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    @Test
    public void a_startLoadsThenAsksForTheLanguageWhichCannotBeCancelled() throws Exception {
        assertNull(SheriffCanvas.splashImages);
        assertEquals(SheriffCanvas.languageMenu, SheriffCanvas.currentScreen);
        // The right soft key, which goes back from help, leaves the language menu in place here.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(SheriffCanvas.languageMenu, SheriffCanvas.currentScreen);
    }

    @Test
    public void b_soundQuestionThenTitleMenuSkippingContinue() throws Exception {
        Game.key(Game.FIRE);
        assertEquals(SheriffCanvas.soundQuestion, SheriffCanvas.currentScreen);
        // Answering the sound question with the left soft key sets soundOption's index to 1, and
        // with no saved game the selection starts on New game.
        Game.key(Game.LEFT_SOFT);
        assertEquals(SheriffCanvas.titleMenu, SheriffCanvas.currentScreen);
        assertEquals(1, SheriffCanvas.soundOption.optionIndex);
        assertEquals(SheriffCanvas.newGameOption, SheriffCanvas.titleMenu.getSelectedItem());
    }

    @Test
    public void c_optionsSwitchVibrationAndLanguage() throws Exception {
        Game.choose(SheriffCanvas.optionsOption);
        assertEquals(SheriffCanvas.optionsMenu, SheriffCanvas.currentScreen);
        Game.choose(SheriffCanvas.vibrateOption);
        // Choosing vibrateOption switches its index to 0.
        assertEquals(0, SheriffCanvas.vibrateOption.optionIndex);
        Game.choose(SheriffCanvas.languageOption);
        assertEquals(SheriffCanvas.languageMenu, SheriffCanvas.currentScreen);
        // DOWN then FIRE picks the second language of /lang and goes back to options, and text 19
        // now comes from that language's file.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(SheriffCanvas.optionsMenu, SheriffCanvas.currentScreen);
        assertEquals("Nowa gra", Atlas.getString(19));
        assertEquals(1, SheriffCanvas.savedLanguage);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(SheriffCanvas.titleMenu, SheriffCanvas.currentScreen);
    }

    @Test
    public void d_helpOpensAndGoesBack() throws Exception {
        Game.choose(SheriffCanvas.helpOption);
        assertEquals(SheriffCanvas.helpText, SheriffCanvas.currentScreen);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(SheriffCanvas.titleMenu, SheriffCanvas.currentScreen);
        // Going back from help leaves the selection off Continue.
        assertNotEquals(SheriffCanvas.continueOption, SheriffCanvas.titleMenu.getSelectedItem());
        // selecting an early option of the scrolling title menu shows the list from its top
        SheriffCanvas.titleMenu.setSelectedIndex(1);
        assertEquals(0, SheriffCanvas.titleMenu.scrollPosition);
    }

    @Test
    public void e_wrappedRowsFitTheWidthKeepTheWordsAndTheBreaks() {
        String help = Atlas.getString(32);
        byte[][] rows = Atlas.split(32, 116, false);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            String row = text(rows[i], help);
            // Every row has to fit the 116-pixel width.
            assertTrue(Atlas.textWidth(row, 0, 0) <= 116);
            joined.append(i > 0 ? " " : "").append(row);
        }
        // Joining rows with single spaces gives back the text only when split dropped nothing but
        // the spaces it broke at, so text 32 must hold no line break.
        assertEquals(help, joined.toString());
        // the About text's blank line stays a row of its own
        byte[][] about = Atlas.split(34, 116, false);
        int blank = 0;
        for (int i = 0; i < about.length; i++) {
            blank += about[i].length == 0 ? 1 : 0;
        }
        assertEquals(1, blank);
        // é is not among the glyphs, so charIndex gives -1 and glyphs leaves it out of a row.
        assertEquals(-1, Atlas.charIndex('\u00e9', 0));
    }

    /**
     * Maps each glyph index back to the first character of source with that index, so only
     * characters found in source come back.
     */
    private static String text(byte[] row, String source) {
        StringBuffer s = new StringBuffer();
        for (int j = 0; j < row.length; j++) {
            for (int c = 0; c < source.length(); c++) {
                if (Atlas.charIndex(source.charAt(c), 0) == (row[j] & 0xff)) {
                    s.append(source.charAt(c));
                    break;
                }
            }
        }
        return s.toString();
    }
}
