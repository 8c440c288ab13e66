/*
 * Loads bundled resources from the /x/ folder on the class path. loadImage returns an Image and
 * loadBytes reads a whole resource into a byte array; each returns null instead of throwing when
 * the resource cannot be read.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    // 一个静态的 ResourceLoader 类型的变量，用来保存类的唯一实例。这种模式称为单例模式，确保在整个应用程序中只有一个实例存在。
    private static ResourceLoader instance = null;

    // 这是获取类实例的公共静态方法。如果实例尚未创建（即 instance 为 null），则创建一个新的实例，然后返回它。单例模式保证了 ResourceLoader 类在应用程序的生命周期中只有一个实例
    public static ResourceLoader getInstance() {
        if (instance == null)
            instance = new ResourceLoader();
        return instance;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/x/"+name);
        } catch (IOException ex) {
            System.out.println("Image:"+name+"  not find");
        }
        return null;
    }


    public final byte[] loadBytes(String name) {
        // A missing resource gives a null stream, so the first read throws and the catch below
        // returns null.
        InputStream is = getClass().getResourceAsStream("/x/"+name);
        try{
            DataInputStream dis = new DataInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in 100-byte chunks, writing only the n bytes each read returned.
            byte[] buff = new byte[100];
            int n;
            while ((n = dis.read(buff)) != -1) {
                baos.write(buff, 0, n);
            }
            return baos.toByteArray();
        } catch(Exception e){
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }
    }
}
