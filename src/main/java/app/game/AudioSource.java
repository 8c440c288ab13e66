/*
 * Holds two twelve-column cell tables for digit strips: row 0 gives each cell's width and row 1
 * its x offset.
 */
package app.game;

/** 数字图条（number*.png、Front-hit4.png）的格子：[0][i] 宽度，[1][i] x 偏移；0..9 数字，10 加号，11 减号 */
public interface AudioSource {

    int[][] numberCells = {
        {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7},
        {0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77}
    };

    int[][] livesNumberCells = {
        {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7},
        {0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77}
    };
}
