/*
 * Checks that a frame loads its icon images from a resource base name, two of them here, and that
 * a frame created with it as parent takes the same icons.
 */
package uk.co.norrotec.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WFrameTest {

    @Test
    public void framesTakeIconsFromResourcesAndFromTheirParent() throws Exception {
        Edt.run(() -> {
            WFrame main = WFrame.create(null);
            main.setIconImages("uk/co/norrotec/gui/testicon");
            assertEquals(2, main.getIconImages().size());
            assertEquals(main.getIconImages(), WFrame.create(main).getIconImages());
        });
    }
}
