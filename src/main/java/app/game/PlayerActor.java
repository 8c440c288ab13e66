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
        pool = battleScene;

        kind = 4;
        animator = new Animator(clip);
        this.damage = damage;

        if(entities == null) {
            entities = new EntityPool(pool);
        }

        if (BattleScene.comboType == 2) {
            entities.initialize(clip, 8);
        }else if(BattleScene.comboType == 1){
            waitTimer = 100;
        }

        bombStateTimer = GameConfig.monsterDataB[0][2] + GameConfig.monsterDataB[0][3];

        engaged = false;

        alive = true;

        resetPos();

        _tDTCount = 0; setPhase((byte) 0);
    }

    private void resetPos(){
        state[17] = BattleScene.player.getX() + GameConfig.vectorPairs[BattleScene.comboType][0];
        state[18] = BattleScene.player.getY() + GameConfig.vectorPairs[BattleScene.comboType][1];
    }

    public final void setState(int action, int state) {
        // -1 表示保持当前值
        if (state == -1) {
            state = this.pendingState;
        }
        if (action == -1) {
            action = this.phase;
        }

        switch (action) {
            case 0:
                actionState = 0;
                break;
            case 2:
                if (BattleScene.comboType == 0) {
                    actionState = 1;
                }
                break;
            case 18:
                if (BattleScene.comboType == 0) {
                    actionState = 2;
                }
                break;
        }


        if (this.pendingState != state || this.phase != action || (this.phase == action && !animFlags[actionState])) {
            restartAnimation();
        }
        if (this.phase != 1 || action != 1) {
            BattleScene.getPlayTime();
        }
        this.phase = (byte) action;


        if (state != this.pendingState) {
            this.pendingState = (byte) state;
        }
    }

    public final void update() {
        switch (this.phase) {
            case 0:
                lostUnitstateС();
                break;
            case 2:
                updateReady();
                break;
            case 6:
                blinking = false;
                removed = true;
                break;
            case 18:
                enterKnockback();
                break;
        }

    }

    private void enterKnockback() {
        knockedBack = true;
        engaged = false;
        setPhase((byte) 6);
    }

    // 按出招类型推进动作，完成后切换到动作 6
    private void updateReady() {
        if (BattleScene.comboType == 1) {
            if (waitTimer > 0) {
                return;
            }
        } else if (BattleScene.comboType == 0) {
            state[17] += moveStep;
            if (state[17] >= ScrollingTileMap.viewX + boundary) {
                state[17] = ScrollingTileMap.viewX + boundary;

                setPhase((byte) 18);
                return;
            }
            return;
        } else if (BattleScene.comboType == 2) {
            fireStealth();
            if (bombframe <= bombStateTimer || !(entities.allIdle())) {
                return;
            }
            entities.clear();
        } else {
            return;
        }
        knockedBack = true;
        engaged = false;
        setPhase((byte) 6);
    }

    // 起手动作：播放结束后切换到动作 2
    private void lostUnitstateС() {
        engaged = true;
        if (BattleScene.comboType == 1) {
            animFlags[0] = true;
            setPhase((byte) 2);
            return;
        }
        _tDTCount++;
        animFlags[0] = false;
        if (pendingCommand != -1 && _tDTCount < animator.frameAt(BattleScene.getActorRank(this))) {
            return;
        }
        switch (BattleScene.comboType) {
            case 0:
                setPhase((byte) 2);
                return;
            case 2:
                alive = false;
                bombframe = 0;
                setPhase((byte) 2);
                return;
            default:
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        int x, y;
        long playTime = BattleScene.getPlayTime();
        if (BattleScene.comboType == 1) {
            x = BattleScene.player.getDrawX() + GameConfig.bounceOffsets[0];
            y = BattleScene.player.getDrawY() + GameConfig.bounceOffsets[1];
        } else {
            x = offsetX;
            y = offsetY;
        }

        if (this.phase != 6 && alive) {
            pendingCommand = animator.draw(g, BattleScene.getActorRank(this), playTime, x, y, animFlags[actionState]);
        }
        entities.render(g);
    }

    public final void reset() {
        triggerHit();

        state[17] += Entity.worldDx;
        state[18] += Entity.worldDy;
        entities.update();
    }

    private void triggerHit() {
        int count = BattleScene.getActorCount();
        for (int i = 0; i < count; i++) {
            if (BattleScene.actors[i].phase != 6 && BattleScene.actors[i].phase != 18) {
                if ((BattleScene.actors[i].kind == 1 || BattleScene.actors[i].kind == 12 || BattleScene.actors[i].kind == 3) && getBounds().intersects(BattleScene.actors[i].getBounds())) {
                    BattleScene.actors[i].takeHit(damage);
                }
            }
        }
    }

    // 遍历并且射击
    private void fireStealth() {
        bombframe++;
        int count = GameConfig.monsterDataB.length;

        for (int i = 0; i < count; i++) {
            if (bombframe == GameConfig.monsterDataB[i][2] + GameConfig.monsterDataB[i][3]) {
                enableProgress(i + 1, (state[17] + GameConfig.monsterDataB[i][0]) << 12, (state[18] + GameConfig.monsterDataB[i][1]) << 12,
                        GameConfig.monsterDataB[i][4] << 12, GameConfig.monsterDataB[i][5] << 12, GameConfig.monsterDataB[i][11],
                        GameConfig.monsterDataB[i][2], GameConfig.monsterDataB[i][6], GameConfig.monsterDataB[i][7], false,
                        GameConfig.monsterDataB[i][8] << 12, GameConfig.monsterDataB[i][9] << 12, GameConfig.monsterDataB[i][10] << 12,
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
