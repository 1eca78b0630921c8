/*
 * Builds one M3G root Group holding the board's root and the SnakeScene root, with b passed on as
 * the snake count; the SnakeScene is made first because the ChessBoard constructor takes it.
 */
package unnamed;

import javax.microedition.m3g.Group;

/**
 * 游戏场景类
 */
public final class GameScene {
    private Group root = new Group();//根节点
    private ChessBoard board;        //棋盘
    private SnakeScene scene;    //场景各元素的根节点

    public GameScene(byte b) {
        this.scene = new SnakeScene(b);
        this.board = new ChessBoard(this.scene);
        this.root.addChild(this.board.getRoot());
        this.root.addChild(this.scene.getSceneRoot());
    }
    
    public final Group getRoot() {
        return this.root;
    }
    
    public final SnakeScene getScene() {
        return this.scene;
    }
    
    public final ChessBoard getBoard() {
        return this.board;
    }
}
