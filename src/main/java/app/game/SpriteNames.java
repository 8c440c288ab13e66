/*
 * A lookup table from level entity type index 0..24 to a sprite file name, with several types
 * sharing one file.
 */
package app.game;

/** 关卡实体类型 -> 精灵文件名 */
public final class SpriteNames {

    /**
     * Indexing outside 0..24 throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] names = {
        "monster", "monster", "monster", "monster", "trap",     // 0..4
        "monster", "monster", "monster", "monster", "boss",     // 5..9
        "boss", "boss", "boss", "boss", "trap",                 // 10..14
        "trap", "trap", "trap", "trap", "trap",                 // 15..19
        "trap", "trap", "boss", "gate", "trap"                  // 20..24
    };
}
