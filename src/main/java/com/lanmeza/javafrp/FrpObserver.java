package com.lanmeza.javafrp;

import java.util.Arrays;

/**
 * The {@link FrpObserver} observes a {@link Frp} and adds convenient
 * subscription options onto it.
 * @param <F> The observed {@link Frp}.
 * @param <E> The type of the enum which specifies event types.
 */
public class FrpObserver<F extends Frp<F, E>, E extends Enum<E>> {
	
	/**
	 * Only Frp.createObserver calls the constructor, so this is always the Frp that created the
	 * observer.
	 */
	Frp<F, E> frp;
	/**
	 * The owner of the {@link FrpObserver}.
	 */
	final Object owner;
	/**
	 * The fire 'on' observers for the {@link Frp} for a given combination
	 * of an instance of {@link Enum}.
	 */
	IObserver<Signal<F, Object>>[] onObserver;
	/**
	 * The 'complete' observers for the {@link Frp} which are only executed
	 * when all 'on' observations have happened and are fired after them.
	 */
	IObserver<Signal<F, Object>>[] completeObserver;
	/**
	 * The error observer common for all events inside the {@link Frp}.
	 */
	IObserver<ErrorSignal<F>> errorObserver;
	/**
	 * The log observer for the {@link Frp}.
	 */
	IObserver<LogSignal<F>> logObserver;
	
	/**
	 * Used by {@link Frp} in {@code createObserver()}. <b><i>Do not
	 * instantiate yourself.</i></b> Always create automatically.
	 */
	FrpObserver(Frp<F, E> frp, Object owner) {
		this.frp = frp;
		this.owner = owner;
	}
	
	/**
	 * Keeps one handler per enum constant, indexed by ordinal; a new handler replaces the old one
	 * and null removes it. The first handler joins the Frp's ON stream.
	 */
	public synchronized FrpObserver<F, E> on(E val, IObserver<Signal<F, Object>> observer) {
		int index = val.ordinal();
		
		// Adding part
		if(observer != null) {
			
			if(this.onObserver == null) {
				// Minimum length 10, or ordinal plus 2 beyond that: ordinal 3 gives 10, ordinal 12
				// gives 14.
				this.onObserver = new IObserver[index >= 10 ? index + 2 : 10];
				this.frp.addObserver(Frp.STREAM_TYPE_ON, this);
			} else if(this.onObserver.length <= index) {
				// Grows to ordinal plus 2, e.g. length 10 and ordinal 15 gives 16.
				this.onObserver = Arrays.copyOf(this.onObserver, index + 2);
			}
			
			this.onObserver[index] = observer;
		} else if(this.onObserver != null && index < this.onObserver.length) { // Removing part
			this.onObserver[index] = null;
			// Set to null if empty.
			
			boolean empty = true;
			// The observer leaves the ON stream only once no constant has a handler.
			for(int i = 0, len = this.onObserver.length; i < len; i++) {
				if(this.onObserver[i] != null) {
					empty = false;
					break;
				}
			}
			if(empty) {
				this.frp.removeObserver(Frp.STREAM_TYPE_ON, this);
				this.onObserver = null;
			}
			
		}
		return this;
	}
	
	/**
	 * Same slot, growth and leave rules as on(), for handlers run after the 'on' phase of an
	 * event.
	 */
	public synchronized FrpObserver<F, E> complete(E val, IObserver<Signal<F, Object>> observer) {
		int index = val.ordinal();
		
		// Adding part
		if(observer != null) {
			
			if(this.completeObserver == null) {
				this.completeObserver = new IObserver[
						index >= 10 ? index + 2 : 10
					];
				this.frp.addObserver(Frp.STREAM_TYPE_COMPLETE, this);
			} else if(this.completeObserver.length <= index) {
				this.completeObserver = Arrays.copyOf(this.completeObserver, index + 2);
			}
			
			this.completeObserver[index] = observer;
		} else if(this.completeObserver != null && index < this.completeObserver.length) { // Removing part
			this.completeObserver[index] = null;
			// Set to null if empty.
			
			boolean empty = true;
			for(int i = 0, len = this.completeObserver.length; i < len; i++) {
				if(this.completeObserver[i] != null) {
					empty = false;
					break;
				}
			}
			if(empty) {
				this.frp.removeObserver(Frp.STREAM_TYPE_COMPLETE, this);
				this.completeObserver = null;
			}
		}
		return this;
	}
	
	/**
	 * Holds a single error handler for all events. It joins the ERROR stream only when going from
	 * none to one handler, so replacing a handler never adds a second stream entry.
	 */
	public synchronized FrpObserver<F, E> error(IObserver<ErrorSignal<F>> observer) {
		
		// Adding part
		if(observer != null) {
			
			// If no observers are currently listed
			if(this.errorObserver == null) {
				// Register them
				this.frp.addObserver(Frp.STREAM_TYPE_ERROR, this);
			}
			
		} else if(this.errorObserver != null) { // Removing part
			// Unregister the observers
			this.frp.removeObserver(Frp.STREAM_TYPE_ERROR, this);
		}
		
		// Change the observers
		this.errorObserver = observer;
		
		return this;
	}
	
	/**
	 * Replaces any existing error handler. The parent re-fires the same message and throwable as
	 * its own error, so its observers see the parent as source.
	 */
	public synchronized FrpObserver<F, E> forwardErrorsTo(Frp parent) {
		error((ErrorSignal<F> e) -> {
			parent.fireErrorEvent(e.message, e.exception);
		});
		return this;
	}
	
	public synchronized FrpObserver<F, E> log(IObserver<LogSignal<F>> observer) {
		
		// Adding part
		if(observer != null) {
			
			// If no observers are currently listed
			if(this.logObserver == null) {
				// Register them
				this.frp.addObserver(Frp.STREAM_TYPE_LOG, this);
			}
			
		} else if(this.logObserver != null) { // Removing part
			// Unregister the observers
			this.frp.removeObserver(Frp.STREAM_TYPE_LOG, this);
		}
		
		// Change the observers
		this.logObserver = observer;
		
		return this;
	}
	
	public FrpObserver<F, E> forwardLogsTo(Frp parent) {
		// Replaces any existing log handler; the parent builds a new LogSignal naming itself as
		// source.
		log((LogSignal<F> sig) -> {
			parent.fireLogEvent(sig.type, sig.message);
		});
		return this;
	}
	
	/**
	 * Unregisters this {@link FrpObserver} from observing its {@link Frp} for
	 * all types of streams.
	 */
	public synchronized FrpObserver<F, E> unregister() {
		// Removal from the Frp comes first; afterwards every handler is null and isRegistered()
		// returns false.
		this.frp.removeObserver(this);
		
		if(this.onObserver != null) this.onObserver = null;
		if(this.completeObserver != null) this.completeObserver = null;
		this.errorObserver = null;
		this.logObserver = null;
		
		return this;
	}
	
	/**
	 * Unregisters this {@link FrpObserver} from observing its {@link Frp} for a
	 * certain type of stream.
	 */
	public synchronized FrpObserver<F, E> unregister(int streamType) {
		// Stream types other than the four constants are ignored.
		switch(streamType) {
			case Frp.STREAM_TYPE_ERROR: {
				if(this.errorObserver != null) {			
					this.frp.removeObserver(Frp.STREAM_TYPE_ERROR, this);
					this.errorObserver = null;
				}
			} break;
			case Frp.STREAM_TYPE_COMPLETE: {
				if(this.completeObserver != null) {
					this.frp.removeObserver(Frp.STREAM_TYPE_COMPLETE, this);
					this.completeObserver = null;
				}
			} break;
			case Frp.STREAM_TYPE_LOG: {
				if(this.logObserver != null) {
					this.frp.removeObserver(Frp.STREAM_TYPE_LOG, this);
					this.logObserver = null;
				}
			} break;
			case Frp.STREAM_TYPE_ON: {
				if(this.onObserver != null) {
					this.frp.removeObserver(Frp.STREAM_TYPE_ON, this);
					this.onObserver = null;
				}
			} break;
		}
		
		return this;
	}
	
	void notifyOnObserver(E val, Signal<F, Object> signal) {
		// Local copy, so a concurrent on() that swaps the array does not affect this call.
		// Ordinals beyond the array length have no handler.
		IObserver<Signal<F, Object>>[] os = this.onObserver;
		int index = val.ordinal();
		
		if(os != null && os.length > index) {
			
			IObserver<Signal<F, Object>> observer = os[index];
			if(observer != null) {
				// Lets the handler reach this FrpObserver through thisObserver(); it is reset
				// because the same signal goes on to other observers.
				signal.thisObserver = this;
				observer.fire(signal);
				signal.thisObserver = null;
			}
			
		}
	}
	
	/**
	 * Notifies the 'complete' observer of this {@link FrpObserver} for the
	 * given event type.
	 */
	void notifyCompleteObserver(E val, Signal<F, Object> signal) {
		IObserver<Signal<F, Object>>[] os = this.completeObserver;
		int index = val.ordinal();
		
		if(os != null && os.length > index) {
			
			IObserver<Signal<F, Object>> observer = os[index];
			if(observer != null) {
				signal.thisObserver = this;				
				observer.fire(signal);
				signal.thisObserver = null;
			}
			
		}
	}
	
	void notifyErrorObserver(ErrorSignal<F> sig) {
		// Local copy, so a concurrent error(null) cannot clear it between the check and the call.
		IObserver<ErrorSignal<F>> errorObserver = this.errorObserver;
		if(errorObserver != null) {
			sig.thisObserver = this;
			errorObserver.fire(sig);
			sig.thisObserver = null;
		}
	}
	
	void notifyLogObserver(LogSignal<F> sig) {
		IObserver<LogSignal<F>> logObserver = this.logObserver;
		if(logObserver != null) {
			sig.thisObserver = this;
			logObserver.fire(sig);
			sig.thisObserver = null;
		}
	}

	public F getFrp() {
		// Unchecked cast; valid while F is the type of the Frp that created this observer.
		return (F) this.frp;
	}

	/**
	 * Returns the object that owns this {@link FrpObserver}.
	 * @return The owner of this {@link FrpObserver}.
	 */
	public Object getOwner() {
		return this.owner;
	}
	
	/**
	 * Returns whether this {@link FrpObserver} observes its {@link Frp}.
	 * Iff any of {@code onObserver}, {@code completeObserver},
	 * {@code errorObserver} or {@code logObserver} is other than null, true
	 * is returned.
	 * @return True if this {@link FrpObserver} observes its {@link Frp}.
	 */
	public boolean isRegistered() {
		return this.onObserver != null ||
			this.completeObserver != null ||
			this.errorObserver != null ||
			this.logObserver != null;
	}
	
	/**
	 * Returns whether this {@link FrpObserver} observes a certain type of
	 * signal of its {@link Frp}.
	 * @return True if this {@link FrpObserver} observes the given stream type
	 *         of its {@link Frp}.
	 */
	public boolean isRegisteredFor(int streamType) {
		switch(streamType) {
			case Frp.STREAM_TYPE_ERROR: {			
				return this.errorObserver != null;
			}
			case Frp.STREAM_TYPE_COMPLETE: {
				return this.completeObserver != null;
			}
			case Frp.STREAM_TYPE_LOG: {
				return this.logObserver != null;
			}
			case Frp.STREAM_TYPE_ON: {
				return this.onObserver != null;
			}
		}
		
		// Reached only for a stream type that is none of the four constants.
		return false;
	}
	
}
