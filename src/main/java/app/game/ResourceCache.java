/*
 * Keeps process-wide caches of sprite sheets and images, each held as two parallel arrays (the
 * objects and their names) plus a count of filled slots. loadSprite and loadImage first search the
 * names by linear scan and return the cached object on a match. Otherwise they load through
 * ResourceLoader and append the result at the count index. clear drops both caches by allocating
 * fresh arrays and resetting the counts to zero.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class ResourceCache 
{

    /**
     * Returns the first slot whose name equals the id, or -1. Unfilled slots hold null, and
     * String.equals returns false for null, so those slots never match.
     */
    private static int findSpriteIndex(String sprite_id) 
    {
        for (int i = 0; i < spriteNames.length; i++) 
        {
            if (sprite_id.equals(spriteNames[i])) 
            {
                return i;
            }
        }
        return -1;
    }

    private static int findImageIndex(String image_id) 
    {
        for (int i = 0; i < imageNames.length; i++) 
        {
            if (image_id.equals(imageNames[i])) 
            {
                return i;
            }
        }
        return -1;
    }
    public static SpriteSheet[] sprites = new SpriteSheet[100];
    public static Image[] images = new Image[50];
    public static String[] spriteNames = new String[100];
    public static String[] imageNames = new String[50];
    public static int spriteCount = 0;
    public static int imageCount = 0;

    public static void clear() 
    {
        ResourceCache.sprites = null;
        ResourceCache.spriteNames = null;
        ResourceCache.sprites = new SpriteSheet[100];
        ResourceCache.spriteNames = new String[100];

        ResourceCache.images = new Image[50];
        ResourceCache.imageNames = new String[50];

        ResourceCache.spriteCount = 0;
        ResourceCache.imageCount = 0;
    }

    public static SpriteSheet loadSprite(String imgName) 
    {

        // The name is cut at its first dot, so "hero.png" and "hero" share one cache entry stored
        // under "hero".
        if (imgName.indexOf(".") != -1) 
        {
            imgName = imgName.substring(0, imgName.indexOf("."));
        }
        int spriteIndex = 0;
        if ((spriteIndex = findSpriteIndex(imgName)) != -1) 
        {

            return sprites[spriteIndex];
        }
        SpriteSheet sprite = null;
        // Extensions are tried in a fixed order: .mua, then .dam, then .ajo, each only when the
        // previous load returned null. Only the .dam data is built with the last constructor
        // argument set to true.
        byte[] data = ResourceLoader.getInstance().loadBytes(imgName + ".mua");
        try 
        {

            if (data != null) 
            {

                sprite = new SpriteSheet(data, 0, -1, false);
            } 
            else 
            {

                data = ResourceLoader.getInstance().loadBytes(imgName + ".dam");

                try 
                {

                    if (data != null) 
                    {

                        sprite = new SpriteSheet(data, 0, -1, true);
                    } 
                    else 
                    {

                        data = ResourceLoader.getInstance().loadBytes(imgName + ".ajo");
                        try 
                        {

                            if (data != null) 
                            {

                                sprite = new SpriteSheet(data, 0, -1, false);
                            }
                        } 
                        catch (Exception e) 
                        {

                            sprite = null;
                        }
                    }
                } 
                catch (Exception e) 
                {

                    e.printStackTrace();
                    sprite = null;
                }
            }

        } 
        catch (Exception e) 
        {

            e.printStackTrace();
            sprite = null;
        }

        // Failed loads are not cached, so a later call for the same name retries all three files.
        if (sprite != null) 
        {

            sprites[spriteCount] = sprite;
            spriteNames[spriteCount] = imgName;
            ++spriteCount;
        }
        return sprite;
    }

    public static Image loadImage(String imgName) 
    {

        Image image = null;
        try 
        {

            int imageIndex = 0;
            // Unlike sprites, image names are matched exactly as given, extension included.
            if ((imageIndex = findImageIndex(imgName)) != -1) 
            {
                return images[imageIndex];
            }
            image = ResourceLoader.loadImage(imgName);
            
            if (image != null) 
            {
                images[imageCount] = image;
                imageNames[imageCount] = imgName;
                ++imageCount;

            }

        } 
        catch (Exception e) 
        {
            // Any exception, whether in the lookup or the load, yields null and nothing is cached.
            return null;
        }
        return image;
    }
}
