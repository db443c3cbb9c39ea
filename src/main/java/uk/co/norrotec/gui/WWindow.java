/*
 * Gathers in one type the window operations the GUI needs: close behaviour, menu bar, sizing and
 * placement, decoration, extended state, title and disposal. Every supertype and every method
 * signature here is one that JFrame also has, so a JFrame subclass can implement it without
 * further code, and callers can work on a window through this type alone.
 */
package uk.co.norrotec.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuContainer;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowListener;
import java.awt.image.ImageObserver;
import java.io.Serializable;
import java.util.List;

import javax.accessibility.Accessible;
import javax.swing.JMenuBar;
import javax.swing.RootPaneContainer;
import javax.swing.WindowConstants;

/** Common interface to a window. */
public interface WWindow
    extends ImageObserver, MenuContainer, Serializable,
    Accessible, RootPaneContainer, WindowConstants {

    /**
     * Takes one of the WindowConstants values, such as DISPOSE_ON_CLOSE, which this interface
     * inherits as constants.
     */
    void setDefaultCloseOperation(int operation);
    int getDefaultCloseOperation();
    void setResizable(boolean b);
    void addWindowListener(WindowListener adapter);
    void removeWindowListener(WindowListener adapter);
    JMenuBar getJMenuBar();
    void setJMenuBar(JMenuBar menubar);
    void pack();

    void setSize(int w, int h);
    Point getLocationOnScreen();

    void setSize(Dimension size);
    Dimension getSize();

    boolean isUndecorated();
    void setUndecorated(boolean undecorated);
    boolean isAlwaysOnTop();
    void setAlwaysOnTop(boolean alwaysOnTop);
    int getHeight();
    int getWidth();
    void setVisible(boolean show);
    void setLocation(int x, int y);
    void setLocationRelativeTo(Component c);
    void setLocationByPlatform(boolean platform);
    boolean isLocationByPlatform();
    Point getLocation();
    /**
     * Extended state is the Frame bit mask, for example MAXIMIZED_BOTH for a maximized window.
     */
    int getExtendedState();
    void setExtendedState(int state);
    void setBounds(int x, int y, int width, int height);
    void setBounds(Rectangle r);
    void setCursor(Cursor cursor);
    Rectangle getBounds();
    List<Image> getIconImages();

    String getTitle();
    void setTitle(String title);
    void dispose();
}
