// Stand-in for the maker's thunderheadeng.util interface IEventObserver: gets each dispatched batch of model events.
package thunderheadeng.util;

public interface IEventObserver {
    void update(Events events);
}
