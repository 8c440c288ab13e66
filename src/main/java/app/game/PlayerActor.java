package app.game;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Entity{

    public EntityPool entities;

    private final boolean[] animFlags = new boolean[]{false, true, false};     // 为特殊动作设定帧播放方式
    private int moveStep = 30;
    private int boundary = (176 - moveStep);
    private int damage = 0;
    public int px = 0;
    public int py = 0;
    public int pdX = 0;
    public int pdY = 0;
    public int pdZ = 0;
    public int aid = 0;
    public int pcolor = 0;
    public int pdelay$pplay = 0;
    public int pautoReset = 0;
    public boolean pflipX = false;
    public int bombradius = 0;
    public int bombSX = 0;
    public int bombSY = 0;
    public int bombSZ = 0;
    public int bombdelay$bombrate = 0;
    public int bombframe = 0;
    public int bombStateTimer = 0;

    public boolean alive = true;

    public int _tDTCount = 0;

    public PlayerActor(BattleScene battleScene, SpriteSheet clip, int damage) {
        scene = battleScene;

        type = 4;
        animator = new Animator(clip);
        this.damage = damage;

        if(entities == null) {
            entities = new EntityPool(scene);
        }

        if (BattleScene.comboType == 2) {
            entities.initialize(clip, 8);
        }else if(BattleScene.comboType == 1){
            waitTimer = 100;
        }

        bombStateTimer = GM.monsterDataB[0][2] + GM.monsterDataB[0][3];

        engaged = false;

        alive = true;

        resetPos();

        _tDTCount = 0; setAction((byte) 0);
    }

    private void resetPos(){
        values[17] = BattleScene.player.getX() + GM.vectorPairs[BattleScene.comboType][0];
        values[18] = BattleScene.player.getY() + GM.vectorPairs[BattleScene.comboType][1];
    }

    public final void setState(int action, int state) {
        // -1 表示保持当前值
        if (state == -1) {
            state = this.state;
        }
        if (action == -1) {
            action = this.action;
        }

        switch (action) {
            case 0:
                stage = 0;
                break;
            case 2:
                if (BattleScene.comboType == 0) {
                    stage = 1;
                }
                break;
            case 18:
                if (BattleScene.comboType == 0) {
                    stage = 2;
                }
                break;
        }


        if (this.state != state || this.action != action || (this.action == action && !animFlags[stage])) {
            resetAnim();
        }
        if (this.action != 1 || action != 1) {
            BattleScene.getPlayTime();
        }
        this.action = (byte) action;


        if (state != this.state) {
            this.state = (byte) state;
        }
    }

    public final void updateState() {
        switch (this.action) {
            case 0:
                lostUnitstateС();
                break;
            case 2:
                updateReady();
                break;
            case 6:
                blinking = false;
                endPlay = true;
                break;
            case 18:
                enterKnockback();
                break;
        }

    }

    private void enterKnockback() {
        knockedBack = true;
        engaged = false;
        setAction((byte) 6);
    }

    // 按出招类型推进动作，完成后切换到动作 6
    private void updateReady() {
        if (BattleScene.comboType == 1) {
            if (waitTimer > 0) {
                return;
            }
        } else if (BattleScene.comboType == 0) {
            values[17] += moveStep;
            if (values[17] >= ScrollingTileMap.scrollX + boundary) {
                values[17] = ScrollingTileMap.scrollX + boundary;

                setAction((byte) 18);
                return;
            }
            return;
        } else if (BattleScene.comboType == 2) {
            fireStealth();
            if (bombframe <= bombStateTimer || !(entities.noInactive())) {
                return;
            }
            entities.clear();
        } else {
            return;
        }
        knockedBack = true;
        engaged = false;
        setAction((byte) 6);
    }

    // 起手动作：播放结束后切换到动作 2
    private void lostUnitstateС() {
        engaged = true;
        if (BattleScene.comboType == 1) {
            animFlags[0] = true;
            setAction((byte) 2);
            return;
        }
        _tDTCount++;
        animFlags[0] = false;
        if (lastResult != -1 && _tDTCount < animator.frameAt(BattleScene.getActorRank(this))) {
            return;
        }
        switch (BattleScene.comboType) {
            case 0:
                setAction((byte) 2);
                return;
            case 2:
                alive = false;
                bombframe = 0;
                setAction((byte) 2);
                return;
            default:
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        int x, y;
        long playTime = BattleScene.getPlayTime();
        if (BattleScene.comboType == 1) {
            x = BattleScene.player.getDrawX() + GM.bounceOffsets[0];
            y = BattleScene.player.getDrawY() + GM.bounceOffsets[1];
        } else {
            x = offsetX;
            y = offsetY;
        }

        if (this.action != 6 && alive) {
            lastResult = animator.draw(g, BattleScene.getActorRank(this), playTime, x, y, animFlags[stage]);
        }
        entities.render(g);
    }

    public final void updateFrame() {
        triggerHit();

        values[17] += Entity.scrollDx;
        values[18] += Entity.scrollDy;
        entities.update();
    }

    private void triggerHit() {
        int count = BattleScene.getActorCount();
        for (int i = 0; i < count; i++) {
            if (BattleScene.actors[i].action != 6 && BattleScene.actors[i].action != 18) {
                if ((BattleScene.actors[i].type == 1 || BattleScene.actors[i].type == 12 || BattleScene.actors[i].type == 3) && getHitBox().intersects(BattleScene.actors[i].getHitBox())) {
                    BattleScene.actors[i].takeHit(damage);
                }
            }
        }
    }

    // 遍历并且射击
    private void fireStealth() {
        bombframe++;
        int count = GM.monsterDataB.length;

        for (int i = 0; i < count; i++) {
            if (bombframe == GM.monsterDataB[i][2] + GM.monsterDataB[i][3]) {
                enableProgress(i + 1, (values[17] + GM.monsterDataB[i][0]) << 12, (values[18] + GM.monsterDataB[i][1]) << 12,
                        GM.monsterDataB[i][4] << 12, GM.monsterDataB[i][5] << 12, GM.monsterDataB[i][11],
                        GM.monsterDataB[i][2], GM.monsterDataB[i][6], GM.monsterDataB[i][7], false,
                        GM.monsterDataB[i][8] << 12, GM.monsterDataB[i][9] << 12, GM.monsterDataB[i][10] << 12,
                        BattleScene.player.getX() << 12, BattleScene.player.getY() << 12);

                fireBullet();
            }
        }
    }

    // 设置实体（如子弹、特效等）
    private void fireBullet() {
        entities.spawn(px, py, pdX, pdY, pdZ, aid, pcolor, pdelay$pplay, pautoReset, pflipX, bombradius, bombSX, bombSY, bombSZ, bombdelay$bombrate, true);
    }

    // 临时粒子属性
    private void enableProgress(int px, int py, int pdX, int pdY, int pdZ, int aid, int pcolor, int pdelay$pplay, int pautoReset, boolean pflipX, int bombradius, int bombSX, int bombSY, int bombSZ, int bombdelay$bombrate) {
        this.px = px;
        this.py = py;
        this.pdX = pdX;
        this.pdY = pdY;
        this.pdZ = pdZ;
        this.aid = aid;
        this.pcolor = pcolor;
        this.pdelay$pplay = pdelay$pplay;
        this.pautoReset = pautoReset;
        this.pflipX = pflipX;
        this.bombradius = bombradius;
        this.bombSX = bombSX;
        this.bombSY = bombSY;
        this.bombSZ = bombSZ;
        this.bombdelay$bombrate = bombdelay$bombrate;
    }
}
