package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

public class MessageObserverAdapter {
    private final IIMMessageObserver observer;
    private final IIMSimpleMessageObserver simpleObserver;

    public MessageObserverAdapter(IIMMessageObserver observer) {
        this.observer = observer;
        this.simpleObserver = null;
    }

    public MessageObserverAdapter(IIMSimpleMessageObserver observer) {
        this.observer = null;
        this.simpleObserver = observer;
    }
}
