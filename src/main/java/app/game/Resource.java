package app.game;

/** 资源标记接口（SpriteSheet 实现它） */
public interface Resource {
}
