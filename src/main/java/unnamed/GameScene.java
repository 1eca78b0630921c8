package unnamed;

import javax.microedition.m3g.Group;

/**
 * 游戏场景类
 */
public final class GameScene {
    private Group root = new Group();//根节点
    private ChessBoard snake;        //蛇
    private SnakeScene scene;    //场景各元素的根节点

    /**
     * The SnakeScene is built first because ChessBoard takes it as an argument; the board root is
     * added before the scene root.
     */
    public GameScene(byte b) {
        this.scene = new SnakeScene(b);
        this.snake = new ChessBoard(this.scene);
        this.root.addChild(this.snake.getRoot());
        this.root.addChild(this.scene.getSceneRoot());
    }
    
    public final Group getRoot() {
        return this.root;
    }
    
    public final SnakeScene getScene() {
        return this.scene;
    }
    
    public final ChessBoard getSnake() {
        return this.snake;
    }
}
