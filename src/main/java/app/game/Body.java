/*
 * Builds body entities from a binary stream and reuses them as templates. read parses one record
 * into a new Body. copyFrom gives another Body the template's scalar fields, position and shared
 * references. updateFlags turns the flag bits into flip, hidden and direction values that draw
 * passes to the animator. getBounds derives the collision box from the position in state[17] and
 * state[18] plus the hitRect offsets.
 */
package app.game;

import game.main.Mid;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Body extends Entity {

    public short type;

    public byte level;

    // 位 0：水平翻转，位 1：垂直翻转，位 7：隐藏
    public byte flags;

    public int direction;

    public short[] extraValues;

    public Body() {
        kind = 2;
    }

    public final void copyFrom(Body body) {
        type = body.type;

        actionState = body.level;
        flags = body.flags;

        // Must follow the flags assignment. The inactive value it derives is then replaced by the
        // template's own inactive at the end of this method.
        updateFlags();

        // Arrays are assigned by reference, so every copy shares one spriteRect, extraValues and
        // hitRect with the template.
        spriteRect = body.spriteRect;

        extraValues = body.extraValues;

        pool = body.pool;
        animator = body.animator;

        hitRect = body.hitRect;

        state[17] = body.state[17];
        state[18] = body.state[18];

        inactive = body.inactive;
    }

    // 解析 flags 中的翻转与隐藏位
    public final void updateFlags() {
        // Masking after each shift keeps sign extension out. For example, flags 0x81 (byte -127)
        // gives flipX true, flipY false, inactive true and direction 2.
        flipX = ((flags & 0x1)               ) == 1;
        flipY = ((flags & 0x2) >>          1  ) == 1;
        inactive = ((flags >> 7) & 0x1) == 1;


        // flipX  flipY  direction
        // true   true       3
        // true   false      2
        // false  false      0
        // false  true       1
        direction = ((flipX || flipY) ? (
                (  flipX && !flipY ) ?  2  :  ( (!flipX &&  flipY) ? 1 : 3)
        ) : 0);
    }

    /**
     * The record is big-endian: one skipped byte, a type short, level and flags bytes, an
     * extra-count byte, x and y shorts, four sprite-rectangle shorts, four hit-rectangle shorts,
     * then extra-count shorts.
     */
    public static Body read(DataInputStream dis) throws Exception{
        Body body = new Body();        // 新建 Body 对象

        // 跳过一个字节
        dis.readByte();

        body.type    = dis.readShort();
        body.level    = dis.readByte();
        body.actionState = body.level;
        body.flags    = dis.readByte();

        byte extraCount  = dis.readByte();        // dat 的长度
        body.state[17] = dis.readShort();
        body.state[18] = dis.readShort();

        body.spriteRect = new short[4];   // 初始化动作范围静态数据
        body.spriteRect[0] = dis.readShort();   // 动作范围矩形左上角坐标
        body.spriteRect[1] = dis.readShort();
        body.spriteRect[2] = dis.readShort();      // 动作范围矩形右下角坐标
        body.spriteRect[3] = dis.readShort();

        // A read failure here leaves hitRect null, and getBounds then falls back to Entity's
        // bounds.
        try{
            body.hitRect = new short[4];   // 初始化物理碰撞框静态数据
            body.hitRect[0] = dis.readShort();     // 物理碰撞框矩形左上角坐标
            body.hitRect[1] = dis.readShort();
            body.hitRect[2] = dis.readShort();         // 物理碰撞框矩形右下角坐标
            body.hitRect[3] = dis.readShort();
        }catch(Exception e){
            body.hitRect = null;
            Mid.log("\u8be5Actor\u6ca1\u6709\u7f16\u8f91\u7269\u7406\u78b0\u649e\u6846");
        }

        body.extraValues = new short[extraCount];

        for(int i=0;i<extraCount;i++){
            body.extraValues[i] = dis.readShort();
        }

        return body;
    }

    public void reset(){

    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        if (animator != null) {
            pendingCommand = animator.draw(g, actionState, BattleScene.getPlayTime(), offsetX, offsetY, direction, true);
        }
    }

    public boolean isCollidable() {
        return false;
    }

    public final Rect getBounds() {
        if (hitRect == null) return super.getBounds();
        if(hitBounds == null){
            // Example: position (100, 50) with hitRect {-8, -16, 8, 0} gives a Rect at (92, 34)
            // sized 16 by 16. One Rect is reused, so a caller that keeps it sees it change on the
            // next call.
            hitBounds = new Rect(state[17] + hitRect[0], state[18] + hitRect[1], hitRect[2] - hitRect[0], hitRect[3] - hitRect[1]);
        }else{
            hitBounds.set(state[17] + hitRect[0], state[18] + hitRect[1], hitRect[2] - hitRect[0], hitRect[3] - hitRect[1]);
        }
        return hitBounds;
    }
}
