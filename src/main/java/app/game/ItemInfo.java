/*
 * Mutable data holder with public fields and no behavior or validation.
 */
package app.game;

public final class ItemInfo {
    public int index;
    public int amount;

    public String name;
    public String title;
    public String text;

    public String imagePath;
    public String soundPath;
}
