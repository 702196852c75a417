package com.lanmeza.javafrp;

import com.lanmeza.utils.datastructure.OptimisticLinkedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An observable class whose events, errors and logs can be observed by
 * {@link FrpObserver}s created through {@link #createObserver(Object)}.
 * The observers are grouped by their owner, so that all observers of one
 * owner can be unregistered at once.
 * 
 * @param <F> The specific class.
 * @param <E> The type of the enum which specifies event types.
 */
public abstract class Frp<F extends Frp<F, E>, E extends Enum<E>> {

	/**
	 * The index of observed 'on' events.
	 */
	public static final int STREAM_TYPE_ON = 0;
	/**
	 * The index of completion of the observers of 'on' observable.
	 */
	public static final int STREAM_TYPE_COMPLETE = 1;
	/**
	 * The index of observed error {@link Signal}s.
	 */
	public static final int STREAM_TYPE_ERROR = 2;
	/**
	 * The index of observed 'log' {@link Signal}s.
	 */
	public static final int STREAM_TYPE_LOG = 3;
	/**
	 * The number of the types of observable streams.
	 */
	public static final int AVAILABLE_STREAMS = 4;
	
	/**
	 * The mutex used for synchronizing some operations of the {@link Frp}.
	 */
	private final Object mutex = new Object();
	/**
	 * The observing {@link FrpObserver}s of this {@link Frp} listed by the
	 * owner of the {@link FrpObserver}, in order to be able to unregister 
	 * individual owners at once.
	 */
	private HashMap<Object, ArrayList<FrpObserver<F, E>>> observers;
	/**
	 * The {@link FrpObserver}s of this {@link Frp} stored for each notificable
	 * stream type {@code STREAM_TYPE_...}.
	 */
	private final OptimisticLinkedList<FrpObserver<F, E>>[] streamObservers = new OptimisticLinkedList[AVAILABLE_STREAMS];
	
	/**
	 * One list per stream type is created before the registerer runs, so observers the registerer
	 * creates have lists to join. The registerer runs before any subclass constructor body, so
	 * subclass fields are still unset when it sees this.
	 */
	public Frp(IFrpObserverRegisterer registerer) {		
		for(int i = 0; i < this.streamObservers.length; i++) {
			this.streamObservers[i] = new OptimisticLinkedList<>(1);
		}
		
		if(registerer != null) registerer.register(this);
	}

	/**
	 * Called once per stream type an observer starts using, so the same observer can appear
	 * several times in its owner's list.
	 */
	void addObserver(int streamType, FrpObserver<F, E> obs) {
		synchronized(this.mutex) {
			// Created lazily; both removeObserver methods set it back to null when the last owner
			// goes.
			if(this.observers == null) this.observers = new HashMap<>(2);
			
			ArrayList<FrpObserver<F, E>> obssPerOwn = this.observers.get(obs.owner);
			if(obssPerOwn == null) {
				obssPerOwn = new ArrayList<>();
				this.observers.put(obs.owner, obssPerOwn);
			}
			obssPerOwn.add(obs);
			
			// streamType must be one of the STREAM_TYPE_ constants, 0 to 3, or the array index
			// throws.
			this.streamObservers[streamType].add(obs);
		}
	}

	void removeObserver(int streamType, FrpObserver<F, E> obs) {
		synchronized(this.mutex) {
			// addObserver listed the observer once for this stream, so one owner entry goes with it.
			this.streamObservers[streamType].remove(obs);
			
			if(this.observers != null) {
				ArrayList<FrpObserver<F, E>> obssPerOwn = this.observers.get(obs.owner);
				if(obssPerOwn != null) {
					obssPerOwn.remove(obs);
					
					// if owner is empty
					if(obssPerOwn.isEmpty()) this.observers.remove(obs.owner);
				}
				
				// Set to null if empty in order to release the memory.
				// Afterwards, addObserver() creates it again if necessary.
				if(this.observers.isEmpty()) this.observers = null;
			}
		}
	}

	/**
	 * Removes the observer from all four stream lists whether or not it was in them.
	 */
	void removeObserver(FrpObserver<F, E> obs) {
		synchronized(this.mutex) {
			for(OptimisticLinkedList<FrpObserver<F, E>> streamList : this.streamObservers) {
				streamList.remove(obs);
			}
			
			if(this.observers != null) {
				ArrayList<FrpObserver<F, E>> obssPerOwn = this.observers.get(obs.owner);
				if(obssPerOwn != null) {
					// Drops every entry, one per stream the observer used.
					while(obssPerOwn.remove(obs));
					
					// if owner is empty
					if(obssPerOwn.isEmpty()) this.observers.remove(obs.owner);
				}
				
				// Set to null if empty in order to release the memory.
				// Afterwards, addObserver() creates it again if necessary.
				if(this.observers.isEmpty()) this.observers = null;
			}
		}
	}
	
	/**
	 * The new observer is in no list until on, complete, error or log is given a non-null handler.
	 */
	public FrpObserver<F, E> createObserver(Object owner) {
		return new FrpObserver<F, E>(this, owner);
	}
	
	/**
	 * Returns a list of all {@link FrpObserver} objects that currently observe
	 * this {@link Frp} of the wished owner.
	 * @param owner The owner of the {@link FrpObserver}s.
	 * @return The observers of the owner, or null if there are none.
	 */
	public List<FrpObserver<F, E>> getObserversFor(Object owner) {
		// Read without the mutex; the local copy keeps the field from turning null between the
		// check and get. The list returned is the live internal one, not a copy.
		HashMap<Object, ArrayList<FrpObserver<F, E>>> observers = this.observers;
		return observers != null ? observers.get(owner) : null;
	}
	
	/**
	 * Unregisters all {@link FrpObserver}s the given {@link Object} owns by
	 * which observes this {@link Frp}.
	 * 
	 * @param owner The owner of the {@link FrpObserver}s that shall be removed
	 *              from the observers listed in this {@link Frp}.
	 */
	public void unregisterObserversFor(Object owner) {
		// unregister() calls back into removeObserver, which takes this mutex again; Java monitors
		// are reentrant, so the same thread does not block.
		synchronized(this.mutex) {
			if(this.observers != null) {
				ArrayList<FrpObserver<F, E>> obssPerOwn = this.observers.get(owner);
				if(obssPerOwn != null) {
					// Takes the last entry each time, since unregister() removes all of that
					// observer's entries from this list.
					while(!obssPerOwn.isEmpty()) {
						obssPerOwn.get(obssPerOwn.size() - 1).unregister();
					}
				}
			}
		}
	}
	
	/**
	 * Fires an event to all 'on' observers, then executes the 'complete'
	 * listeners added to the {@link Signal} and finally notifies all
	 * 'complete' observers.
	 * 
	 * @param val The {@link Enum} of type &lt;E&gt; that specifies what type
	 *            of event this fired event is.
	 * @param data The data which shall be given to the observers observing
	 *             this {@link Frp}. (May be null.)
	 * @return This object.
	 */
	protected Frp<F, E> fireEvent(E val, Object data) {
		// Unchecked cast; correct only if the subclass passes itself as F.
		final F trueThis = (F) this;
		// One Signal is shared by every observer of this fire, so complete callbacks added by any
		// 'on' handler collect on it.
		final Signal<F, Object> signal = new Signal<>(trueThis, data);
		
		// Notify all 'on' observers about this new event.
		this.streamObservers[Frp.STREAM_TYPE_ON].forEach((o) -> {
			try {
				o.notifyOnObserver(val, signal);
			} catch(Exception e) {
				fireErrorEvent("", e);
			}			
		});
		
		// Execute all 'complete' listeners which have been added.
		if(signal.completeObserver != null) {			
			signal.completeObserver.forEach((os) -> {
				try {
					os.fire();
				} catch(Exception e) {
					fireErrorEvent("", e);
				}
			});
		}
		
		// Notify all observers about the fact that 'complete' has been executed.
		this.streamObservers[Frp.STREAM_TYPE_COMPLETE].forEach((o) -> {
			try {
				o.notifyCompleteObserver(val, signal);
			} catch(Exception e) {
				fireErrorEvent("", e);
			}			
		});
		
		return this;
	}
	
	protected final Frp<F, E> fireEvent(E val) {
		return fireEvent(val, null);
	}
	
	/**
	 * With no error observers, the error is dropped without building a signal or printing
	 * anything.
	 */
	protected Frp<F, E> fireErrorEvent(String msg, Throwable t) {		
		OptimisticLinkedList<FrpObserver<F, E>> sobs = this.streamObservers[Frp.STREAM_TYPE_ERROR];
		if(!sobs.isEmpty()) {
			final F trueThis = (F) this;
			final ErrorSignal<F> err = new ErrorSignal<>(trueThis, msg, t);
			
			// A failing error handler is printed to System.err rather than fired again as an error
			// event, which could loop back into the same handler.
			sobs.forEach((obs) -> {
				try {
					obs.notifyErrorObserver(err);
				} catch(Exception e) {
					System.err.println("This error happened:");
					e.printStackTrace(System.err);
					System.err.println("While handling this error:");
					// t may be null; the message is printed in its place.
					if(t != null) {
						t.printStackTrace(System.err);
					} else {
						System.err.println(msg);
					}
				}
			});
		}
		
		return this;
	}
	
	protected final Frp<F, E> fireErrorEvent(ErrorSignal<F> e) {
		return fireErrorEvent(e.message, e.exception);
	}
	
	protected Frp<F, E> fireLogEvent(LogSignal<F> sig) {
		OptimisticLinkedList<FrpObserver<F, E>> sobs = this.streamObservers[Frp.STREAM_TYPE_LOG];
		
		if(!sobs.isEmpty()) {
			// A failing log handler becomes an error event, which goes through fireErrorEvent's
			// own handling.
			sobs.forEach((obs) -> {
				try {
					obs.notifyLogObserver(sig);
				} catch(Exception e) {
					fireErrorEvent("", e);
				}
			});
		}
		
		return this;
	}
	
	protected final Frp<F, E> fireLogEvent(LogType type, String msg) {
		// The signal names this Frp as its source, which forwardLogsTo relies on to re-source
		// forwarded logs.
		fireLogEvent(new LogSignal<F>((F) this, type, msg));
		return this;
	}
}
