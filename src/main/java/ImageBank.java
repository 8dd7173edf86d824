/*
 * Fixed-size image store; Sprite draws from slot 0, and index starts at -1.
 */
import javax.microedition.lcdui.Image;

/**
 * 资源管理器
 */
final class ImageBank
        implements Shared {
    /**
     * 初始化
     */
    protected ImageBank(int capacity) {
        images = new Image[capacity];
        index = -1;
    }


    protected Image[] images;
    protected int index;
}
