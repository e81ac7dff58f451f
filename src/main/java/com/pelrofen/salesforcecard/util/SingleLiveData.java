/*
 * A LiveData that delivers each setValue to observers at most once. setValue raises a pending
 * flag, and each wrapped observer clears it with compareAndSet before forwarding. With several
 * observers, only the first to run gets the value. An observer that re-subscribes receives nothing
 * until a new value is set.
 */
package com.pelrofen.salesforcecard.util;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveData<T> extends MutableLiveData<T> {

	private final AtomicBoolean pending = new AtomicBoolean(false);

	@Override
	public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
		// The caller's observer is wrapped in a new object, so removeObserver with the original
		// instance will not find it.
		super.observe(owner, new Observer<T>() {
			@Override
			public void onChanged(@Nullable T t) {
				if (pending.compareAndSet(true, false)) {
					observer.onChanged(t);
				}
			}
		});
	}

	@Override
	@MainThread
	public void setValue(@Nullable T value) {
		pending.set(true);
		super.setValue(value);
	}
}
