/*
 * Runs animations one after another for each target object. Each addAnims call appends a batch
 * (AnimSet) to that target's list in a synchronized map, and if the list was empty, the batch's
 * first item starts at once. When an item ends, the shared animListener calls playNext. playNext
 * drops that item, takes the next one from the same batch or the following batch, notifies the
 * queue listener, attaches the shared listener and starts it; once nothing is left, the target's
 * map entry is removed. The AnimItem subclasses adapt view Animations, Animators and plain
 * Runnables to one start/cancel/end-callback contract, and each must be attached before start.
 */
package com.melnovan.mynt.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;

import com.melnovan.common.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Targets are HashMap keys, so equals and hashCode of Obj decide which addAnims calls share one
 * queue.
 */
public class AnimQueue<Obj> {

	public interface AnimListener<Obj> {
		
		void onAnimStart(AnimItem<Obj, ?> item);
		void onAnimEnd(AnimItem<Obj, ?> item);
	}
	
	/**
	 * beforeAnimStart gets the item about to start and the one that just ended, which is null for
	 * the first item of a fresh queue; afterAnimEnd gets the finished item and the next one, which
	 * is null once the target's queue has drained.
	 */
	public interface AnimQueueListener<Obj> {
		
		void beforeAnimStart(Obj animTarget, AnimItem anim, AnimItem prevAnim);
		void afterAnimEnd(Obj animTarget, AnimItem currentAnim, AnimItem nextAnim);
	}
	
	public static abstract class AnimItem<Obj, Anim> {
		
		public final Obj animTarget;
		/**
		 * kind is only stored here for listeners to read; the queue never looks at it.
		 */
		public final int kind;
		
		protected Anim anim;
		protected AnimListener<Obj> listener;
		
		public AnimItem(Obj animTarget, Anim anim, int kind) {
			this.animTarget = animTarget;
			this.kind = kind;
			this.anim = anim;
		}
		
		protected abstract View getView();
		protected abstract void bindListener();
		
		/**
		 * The listener is set before bindListener runs, so the platform callbacks created there
		 * find it non-null; RunnableItem.start also needs this call first because it uses the
		 * listener directly.
		 */
		void attach(AnimListener<Obj> listener) {
			this.listener = listener;
			bindListener();
		}

		public abstract void start();
		public abstract void cancel();
	}
	
	public static class ViewAnimatorItem<V extends View> extends AnimatorItem<V> {

		public ViewAnimatorItem(V animTarget, Animator anim, int kind) {
			super(animTarget, anim, kind);
		}

		@Override
		protected V getView() {
			@SuppressWarnings("unchecked")
			V v = (V) animTarget;
			return v;
		}
	}
	
	public static abstract class ViewAnimationItem<V extends View> extends AnimationItem<V> {

		public ViewAnimationItem(V animTarget, Animation anim, int kind) {
			super(animTarget, anim, kind);
		}

		@Override
		protected V getView() {
			@SuppressWarnings("unchecked")
			V v = (V) animTarget;
			return v;
		}
	}
	
	public static abstract class AnimationItem<Obj> extends AnimItem<Obj, Animation> {

		public AnimationItem(Obj animTarget, Animation anim, int kind) {
			super(animTarget, anim, kind);
		}

		@Override
		protected void bindListener() {
			// Only start and end are forwarded; repeats fall through to the empty
			// AnimationCallbacks method.
			setAnimationListener(new AnimationCallbacks() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					listener.onAnimStart(AnimationItem.this);
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					listener.onAnimEnd(AnimationItem.this);
				}
			});
		}
		
		protected void setAnimationListener(AnimationCallbacks callbacks) {
			Logger.d("AnimQueue", "animation not finished in onAnimationEnd");
			// An Animation holds a single listener, so this replaces whatever listener was set on
			// it before.
			anim.setAnimationListener(callbacks);
		}

		@Override
		public void start() {
			// getView must return a non-null View here, which the View-based subclasses do by
			// casting the target.
			getView().startAnimation(anim);
		}

		@Override
		public void cancel() {
			getView().clearAnimation();
		}
	}
	
	public static abstract class AnimatorItem<Obj> extends AnimItem<Obj, Animator> {

		public AnimatorItem(Obj animTarget, Animator anim, int kind) {
			super(animTarget, anim, kind);
		}

		@Override
		protected void bindListener() {
			setAnimatorListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					listener.onAnimStart(AnimatorItem.this);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					listener.onAnimEnd(AnimatorItem.this);
				}
			});
		}
		
		/**
		 * Remembers the adapter this item added, so attaching again removes it instead of stacking
		 * a second end callback that would advance the queue twice.
		 */
		private AnimatorListenerAdapter boundListener;

		/**
		 * Uses addListener, so listeners registered on the Animator elsewhere stay alongside this
		 * one. A listener bound here earlier is replaced.
		 */
		protected void setAnimatorListener(AnimatorListenerAdapter listener) {
			if (boundListener != null) {
				anim.removeListener(boundListener);
			}
			boundListener = listener;
			anim.addListener(listener);
		}

		@Override
		public void start() {
			anim.start();
		}

		@Override
		public void cancel() {
			// end() jumps a running Animator to its final state and fires onAnimationEnd, so
			// cancelling still advances the queue.
			anim.end();
		}
	}
	
	public static class RunnableItem<Obj> extends AnimItem<Obj, Runnable> {

		public RunnableItem(Obj animTarget, Runnable anim, int kind) {
			super(animTarget, anim, kind);
		}

		@Override
		protected View getView() {
			return null;
		}

		@Override
		protected void bindListener() {
			// do nothing
		}

		@Override
		public void start() {
			// onAnimEnd runs inside start, so playNext and the next item's start execute before
			// this call returns; a chain of runnables nests that deep on the stack, and a null
			// Runnable just passes through.
			listener.onAnimStart(this);
			if (anim != null) {
				anim.run();
			}
			listener.onAnimEnd(this);
		}

		@Override
		public void cancel() {
			// do nothing
		}
	}
	
	public static class AnimationCallbacks implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			
		}
	}
	
	public static class AnimSet<Obj> extends ArrayList<AnimItem<Obj, ?>> {

		public AnimSet() {
			super();
		}
		
		public AnimSet(int capacity) {
			super(capacity);
		}
		
		public AnimSet(Collection<? extends AnimItem<Obj, ?>> collection) {
			super(collection);
		}
		
		@SuppressWarnings("unchecked")
		public AnimSet(AnimItem<Obj, ?>... anims) {
			// The capacity has to be computed before the null check because the super call must
			// come first; a null array still ends in the NullPointerException below.
			super(anims == null ? 0 : anims.length);
			if (anims == null) {
				throw new NullPointerException("anims == null");
			}
			for (AnimItem<Obj, ?> animItem : anims) {
				add(animItem);
			}
		}
	}
	
	/**
	 * Target to pending batches; the head item of the first batch is the running one, and the
	 * entry disappears when drained.
	 */
	private Map<Obj, List<AnimSet<Obj>>> animMap;
	
	private AnimQueueListener<Obj> listener;
	
	private AnimListener<Obj> animListener = new AnimListener<Obj>() {

		@Override
		public void onAnimStart(AnimItem<Obj, ?> item) {
			// do nothing
		}
		
		@Override
		public void onAnimEnd(AnimItem<Obj, ?> item) {
			AnimQueue.this.playNext(item);
		}
	};

	public AnimQueue(AnimQueueListener<Obj> listener) {
		animMap = Collections.synchronizedMap(new HashMap<Obj, List<AnimSet<Obj>>>());
		setListener(listener);
	}
	
	public AnimQueue<Obj> setListener(AnimQueueListener<Obj> listener) {
		this.listener = listener;
		return this;
	}
	
	/**
	 * True while an item is running or waiting, because playNext removes the entry only after the
	 * last item ends.
	 */
	public boolean hasAnims(Obj animTarget) {
		List<AnimSet<Obj>> anims = animMap.get(animTarget);
		return anims != null && !anims.isEmpty();
	}
	
	public AnimQueue<Obj> addAnims(Obj animTarget, AnimItem<Obj, ?>... anims) {
		return addAnims(animTarget, false, anims);
	}
	
	@SuppressWarnings("unchecked")
	public AnimQueue<Obj> addAnims(Obj animTarget, boolean removeDuplicate, AnimItem<Obj, ?>... anims) {
		if (anims == null || anims.length == 0) {
			throw new IllegalArgumentException("anims is empty");
		}
		
		// empty decides whether this call starts playback; otherwise the new batch waits for
		// playNext, so at most one item per target is started from here.
		boolean empty = false;
		List<AnimSet<Obj>> animList = animMap.get(animTarget);
		if (animList == null) {
			empty = true;
			animList = Collections.synchronizedList(new ArrayList<AnimSet<Obj>>());
			animMap.put(animTarget, animList);
		} else {
			empty = animList.isEmpty();
			// keep the running set and drop the one still waiting behind it
			if (!empty && removeDuplicate && animList.size() == 2) {
				// Only exactly two batches trigger this: [A running, B] plus C gives [A, C], while
				// with three or more batches nothing is dropped.
				animList.remove(1);
			}
		}
		
		AnimSet<Obj> newAnims = new AnimSet<Obj>(anims);
		animList.add(newAnims);
		if (empty) {
			AnimItem<Obj, ?> first = newAnims.get(0);
			// A null prevAnim tells the listener this is the first item of a fresh queue.
			notifyBeforeStart(animTarget, first, null);
			first.attach(animListener);
			first.start();
		}
		
		return this;
	}
	
	private void playNext(AnimItem<Obj, ?> prevAnim) {
		Obj animTarget = prevAnim.animTarget;
		List<AnimSet<Obj>> animList = animMap.get(animTarget);
		AnimItem<Obj, ?> currentAnim = pollAnim(animList, true);
		if (currentAnim == null) {
			// Removing the entry lets the next addAnims see null and start immediately.
			animMap.remove(animTarget);
			notifyAfterEnd(animTarget, prevAnim, null);
		} else {
			// afterAnimEnd always fires before beforeAnimStart, and both fire before the next item
			// starts.
			notifyAfterEnd(animTarget, prevAnim, currentAnim);
			notifyBeforeStart(animTarget, currentAnim, prevAnim);
			currentAnim.attach(animListener);
			currentAnim.start();
		}
	}
	
	// Returns the head anim of the queue; with remove set, the current head is dropped first.
	private AnimItem<Obj, ?> pollAnim(List<AnimSet<Obj>> animList, boolean remove) {
		if (animList == null || animList.isEmpty()) {
			return null;
		}
		AnimSet<Obj> animSet = animList.get(0);
		// A null or empty leading batch is discarded, and the search continues without removing
		// anything further.
		if (animSet == null || animSet.isEmpty()) {
			animList.remove(0);
			return pollAnim(animList, false);
		}
		if (!remove) return animSet.get(0);
		
		// For example, [[A,B],[C]] with A finished becomes [[B],[C]] and returns B; when B
		// finishes, its batch empties and is dropped, and the recursion returns C without removing
		// it.
		animSet.remove(0);
		if (animSet.isEmpty()) {
			animList.remove(0);
			return pollAnim(animList, false);
		}
		
		return animSet.get(0);
	}
	
	private void notifyBeforeStart(Obj animTarget, AnimItem<Obj, ?> currentAnim, AnimItem<Obj, ?> prevAnim) {
		if (listener != null) {
			listener.beforeAnimStart(animTarget, currentAnim, prevAnim);
		}
	}
	
	private void notifyAfterEnd(Obj animTarget, AnimItem<Obj, ?> currentAnim, AnimItem<Obj, ?> nextAnim) {
		if (listener != null) {
			listener.afterAnimEnd(animTarget, currentAnim, nextAnim);
		}
	}
}
