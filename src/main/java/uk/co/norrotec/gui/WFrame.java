/*
 * Creates frames through a factory that copies the parent's icon images, and loads a frame's icons
 * from class-path resources of several sizes.
 */
package uk.co.norrotec.gui;

import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Graphical frame.
 **/

public class WFrame extends JFrame implements WWindow
{
    private WFrame()
    {
    }


    public static WFrame create(WWindow parent)
    {
        WFrame frame = new WFrame();
        // With a null parent the frame keeps its default icons.
        if (parent != null)
        {
            frame.setIconImages(parent.getIconImages());
        }
        return frame;
    }


    /**
     * Load icon images from resources named baseName followed by each
     * size suffix; missing resources are skipped.
     **/

    public void setIconImages(String baseName)
    {
        // Tried in this order, so the list runs from the smallest size to the unsized name; for a
        // base name of "app/icon" the lookups are "app/icon16.png" through "app/icon256.png", then
        // "app/icon.png".
        String[] suffixes = new String[]
        {
            "16.png", "32.png", "64.png", "128.png", "256.png", ".png"
        };
        ClassLoader loader = WFrame.class.getClassLoader();
        List<Image> list = new ArrayList<Image>();
        for (int i = 0; i < suffixes.length; i++)
        {
            String suffix = suffixes[i];
            URL url = loader.getResource(baseName + suffix);
            if (url != null)
            {
                list.add(new ImageIcon(url).getImage());
            }
        }
        // If no resource is found, an empty list is set.
        super.setIconImages(list);
    }
}
