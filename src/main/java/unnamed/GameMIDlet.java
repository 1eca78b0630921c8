/*
 * Runs the game's MIDlet life cycle. startApp builds a GameMenu unless it is resuming from a
 * pause, and pauseApp records the pause and tells the canvas it is hidden. destroyApp closes the
 * listener, stops the loop, saves and waits, then notifies the platform.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    
    private GameMenu game = null;    
    
    private boolean paused = false;   //游戏是否处于暂停状态
    public boolean exiting = false;   //游戏线程是否退出

    /** 初始化/恢复游戏 */
    protected void startApp() throws MIDletStateChangeException 
    {
        //若游戏未处于暂停状态或游戏尚未初始化，则新建游戏
        if(!paused || game==null)
        {
            game = new GameMenu(this);
            
            exiting = false;
        }
    }
    
    /** 暂停游戏 */
    protected void pauseApp() 
    {
        paused = true;
        // With stateChanged false, a later shutdown skips stopLoop.
        game.stateChanged = false;
        game.gameCanvas.hideNotify();
    }
    
    /** 销毁游戏 */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {
        shutdown();
    }
    
    /** 停止游戏 */
    private void shutdown() 
    {
        if (game != null) 
        {
            exiting = true;
            
            if (game.gameCanvas != null && game.gameCanvas.listener != null) 
            {
                try 
                {
                    game.gameCanvas.listener.close();
                } catch (Exception e) {      }
            }
            
            if (game.gameCanvas != null && game.stateChanged) 
                game.gameCanvas.stopLoop();
         
            // Saving starts before the wait below, which polls game.initialized.
            game.saveAll();
            
            long m = System.currentTimeMillis();
            // Waits at most 3000 ms, polling every 50 ms, for an in-progress game save to finish;
            // past the limit it proceeds anyway so destruction cannot hang.
            while (game.initialized && System.currentTimeMillis() - m <= 3000) 
            {
                try 
                {
                    Thread.sleep(50);
                } 
                catch (Exception ex) {    }
            }
            
            // Once game is null, a repeated destroyApp call does nothing.
            game = null;
            notifyDestroyed();
        }
    }
}
