/*
 * Drives a search panel that slides down into its resting place to show and back up to hide, and
 * reports each change to registered KeyboardListener objects. The constructor wires the close,
 * remove and editor callbacks. For a standalone controller it also waits for the first layout that
 * gives the panel a height, then calls setActive at once with the state saved in the bundle.
 * setActive starts the show or hide slide and refuses further changes until onVisibilityChanged
 * clears the animating flag at its end. saveToBundle writes the shown flag under the key the
 * constructor reads back.
 */
package com.DorvaNia.rShopping;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

class ListController
    extends SearchViews
{
    /**
     * onToggled receives the panel height as animationDistance, onSlide receives a per-frame
     * offset, and onEditorDone receives the done action when canAlwaysDismiss is false.
     */
    interface KeyboardListener
    {
        void onToggled( boolean shown, boolean immediate, int animationDistance );
        void onSlide( float yDistance );
        void onEditorDone();
    }

    /**
     * The panel that is moved and shown or hidden; its measured height is the slide distance in
     * both directions.
     */
    final View container;
    /**
     * Showing decelerates into place, while hiding accelerates and then decelerates.
     */
    private final
    Interpolator showInterpolator = new DecelerateInterpolator();
    private final
    Interpolator hideInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * Holds KeyboardListener objects without duplicates; addListener checks contains before
     * adding.
     */
    private final ArrayList listeners = new ArrayList( 3 );

    /**
     * While true, setActive returns at once and isActive reports the state being animated to.
     */
    private boolean animating;
    /**
     * The state the running animation moves to.
     */
    private boolean animatingToShown;
    /**
     * Zero until a layout pass reports a nonzero container height. While it is zero, setActive
     * switches without animating and addListener sends no initial state.
     */
    private int measuredHeight;

    /**
     * Same as the full constructor, with no initial listener.
     */
    ListController( View container, SearchScope scope,
        boolean canAlwaysDismiss, Bundle savedInstanceState )
    {
        this( container, scope, canAlwaysDismiss, savedInstanceState, null );
    }

    ListController( final View container,
        SearchScope scope, final boolean canAlwaysDismiss,
        Bundle savedInstanceState, KeyboardListener listener )
    {
        super( (EditText) container.findViewById( R.id.search_edit ), scope,
            canAlwaysDismiss );
        this.container = container;
        if ( listener != null )
        {
            this.addListener( listener );
        }
        if ( this.standalone )
        {
            // One key per scope, made from the prefix and the scope ordinal; for ordinal 2 it is
            // "SHSS_SHOWN.2". saveToBundle builds the same key.
            final String visible_key = "SHSS_SHOWN." +
                Integer.toString( scope.ordinal() );
            // With no saved state, or no saved flag, the panel starts hidden.
            final boolean show_initially = savedInstanceState != null &&
                savedInstanceState.getBoolean( visible_key );
            final ViewTreeObserver.OnGlobalLayoutListener layout_listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Layout may run before the container has a height, so the listener stays
                    // registered until it reads a nonzero value. It then removes itself so this
                    // setup runs once.
                    ListController.this.measuredHeight =
                        ListController.this.container.getHeight();
                    if ( ListController.this.measuredHeight != 0 )
                    {
                        ListController.this.container.getViewTreeObserver()
                            .removeOnGlobalLayoutListener( this );
                        // Move it out of view before it is first shown.
                        if ( !show_initially )
                        {
                            // With y 0 and height 120, the panel moves to -120; the show slide's
                            // yBy(120) brings it back to 0.
                            ListController.this.container.setY( container.getY() - ListController.this.measuredHeight );
                        }
                        // Immediate, so the saved state is applied without a slide.
                        ListController.this.setActive( show_initially, true );
                    }
                }
            };
            container.getViewTreeObserver().addOnGlobalLayoutListener(
                layout_listener );
        }
        View close = container.findViewById( R.id.search_close );
        // The close button is hidden, but its listener is still attached below.
        if ( !canAlwaysDismiss )
        {
            close.setVisibility( View.GONE );
        }
        close.setOnClickListener( new DebouncedClickListener()
        {
            @Override
            public void onClick( View v )
            {
                super.onClick( v );
                // Hides with the slide animation.
                ListController.this.setActive( false, false );
            }
        } );
        container.findViewById( R.id.search_remove )
            .setOnClickListener( new DebouncedClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    super.onClick( v );
                    // Empties the field but leaves the panel open, putting focus and the keyboard
                    // back on it.
                    ListController.this.clearText();
                    ListController.this.editText.requestFocus();
                    KeyboardUtils.showKeyboard( ListController.this.editText
                        .getContext(), ListController.this.editText );
                }
            } );
        this.editText.setOnFocusChangeListener(
            ( v, hasFocus ) -> onFocusChange( v, hasFocus ) );
        // canAlwaysDismiss becomes overlayStyle in onEditorAction.
        this.editText.setOnEditorActionListener(
            ( v, actionId, event ) -> onEditorAction(
                canAlwaysDismiss, v, actionId, event ) );
    }

    /**
     * Runs after every show or hide, animated or not, and clears animating so setActive accepts
     * the next change. Hiding drops the keyboard for a standalone panel and calls markSearchTime.
     * Showing posts refocusTask so text, selection and keyboard are applied after pending view
     * work. Each change notifies listeners twice: setActive sends the immediate onToggled first,
     * and this method posts the non-immediate one.
     */
    private void onVisibilityChanged( final boolean visible )
    {
        this.animating = false;
        if ( !visible )
        {
            if ( this.standalone )
            {
                KeyboardUtils.hideKeyboard( this.editText.getContext(),
                    this.editText );
            }
            markSearchTime();
        }
        else
        {
            this.editText.post( this.refocusTask );
        }
        // Notify listeners after the pending view updates.
        this.editText.post(
            () -> ListController.this.notifyListenersOnce( visible ) );
        setEnabled( visible );
    }

    /**
     * Iterates a snapshot, so a listener can call removeListener from inside onToggled.
     */
    private void notifyListeners( boolean shown, boolean immediate )
    {
        // Copy listeners to allow removal from within a listener method call.
        ArrayList listeners_copy = new ArrayList( this.listeners.size() );
        listeners_copy.addAll( this.listeners );
        for ( Object item : listeners_copy )
        {
            ((KeyboardListener)item).onToggled( shown, immediate,
                this.measuredHeight );
        }
    }

    /**
     * Sends the second, non-immediate onToggled of a state change.
     */
    private void notifyListenersOnce( final boolean shown )
    {
        this.notifyListeners( shown, false );
    }

    /**
     * Offset from the y the slide began at, growing from 0 to the height. With a start of -120 and
     * height 120, the halfway y of -60 gives 60.
     */
    private void onShowAnimationUpdate( final float originalY,
        ValueAnimator ignored )
    {
        float y = this.container.getY() - originalY;
        int count = this.listeners.size();
        for( int i = 0; i < count; i++ )
        {
            KeyboardListener listener = (KeyboardListener) this.listeners.get( i );
            listener.onSlide( y );
        }
    }

    /**
     * Adds the height to the current y. With height 120, a slide starting at y 0 reports 120, and
     * at halfway y -60 it reports 60, falling toward 0.
     */
    private void onHideAnimationUpdate( ValueAnimator ignored )
    {
        float y = this.container.getY() + this.measuredHeight;
        int count = this.listeners.size();
        for( int i = 0; i < count; i++ )
        {
            KeyboardListener listener = (KeyboardListener) this.listeners.get( i );
            listener.onSlide( y );
        }
    }

    /**
     * Selects all text whether focus was gained or lost.
     */
    private void onFocusChange( View ignored, boolean hasFocus )
    {
        this.editText.selectAll();
    }

    /**
     * Returning false leaves the action unconsumed, so default editor handling still runs.
     */
    private boolean onEditorAction( boolean overlayStyle, TextView ignored1,
        int actionId, KeyEvent ignored2 )
    {
        // The done editor action closes or completes the search.
        if ( actionId == EditorInfo.IME_ACTION_DONE )
        {
            if ( overlayStyle )
            {
                this.setActive( false, false );
            }
            else
            {
                // Tell listeners the editor is done.
                for( Object item : this.listeners )
                {
                    ((KeyboardListener)item).onEditorDone();
                }
            }
        }
        return false;
    }

    /**
     * Restores the sticky text, which is empty for a non-standalone panel that is not visible. It
     * then selects it and focuses the field, raising the keyboard only when standalone.
     */
    private void refocusEditText()
    {
        this.editText.setText( this.getStickyText() );
        this.editText.selectAll();
        this.editText.requestFocus();
        if ( this.standalone )
        {
            KeyboardUtils.showKeyboard( this.editText.getContext(), this.editText );
        }
    }

    /**
     * Kept as a field so onVisibilityChanged posts one shared instance.
     */
    private final Runnable refocusTask = this::refocusEditText;

    @Override
    String getStickyText()
    {
        // A non-standalone panel that is not visible reports no sticky text.
        if ( this.standalone || this.container.getVisibility() == View.VISIBLE )
        {
            return super.getStickyText();
        }
        return "";
    }

    void addListener( KeyboardListener listener )
    {
        // A duplicate is not added again, but it still receives the state replay below.
        if ( !this.listeners.contains( listener ) )
        {
            this.listeners.add( listener );
        }
        // If we are initialized, tell the listener the current on/off state
        // with and without animation.
        if ( this.measuredHeight != 0 )
        {
            // Once measured, a new listener gets the current state as the same pair a real change
            // produces: immediate first, then non-immediate.
            listener.onToggled( this.isActive(), true, this.measuredHeight );
            listener.onToggled( this.isActive(), false, this.measuredHeight );
        }
    }

    void removeListener( KeyboardListener listener )
    {
        this.listeners.remove( listener );
    }

    /**
     * With fewer than seven entries the container takes the given visibility
     * and any entered text is cleared; otherwise it is always shown.
     *
     * @param count Number of entries.
     * @param visibility Visibility to use below seven entries.
     */
    void updateVisibility( int count, int visibility )
    {
        if ( count < 7 )
        {
            // Read through super so the override's visibility check cannot hide existing text.
            // With 6 entries and GONE, text such as "milk" is cleared.
            final String old_text = super.getStickyText();
            this.container.setVisibility( visibility );
            if ( old_text.length() > 0 )
            {
                this.clearText();
            }
        }
        else
        {
            this.container.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Only standalone controllers act. A request during a running slide is dropped, not queued. A
     * non-immediate request for the state already shown does nothing, while an immediate one
     * always runs.
     */
    @Override
    protected void setActive( boolean newState, boolean immediate )
    {
        // Only standalone controllers change state.
        if ( !this.standalone )
        {
            return;
        }
        // Prevent overlapping animations.
        if ( this.animating ) return;
        // Read before any change, so it reflects the state the request starts from.
        final boolean shown =
            this.container.getVisibility() == View.VISIBLE;
        if ( newState && (immediate || !shown) )
        {
            // Made visible before sliding so the movement can be seen. Listeners get the immediate
            // onToggled before the first frame.
            this.container.setVisibility( View.VISIBLE );
            this.notifyListeners( true, true );
            // Don't animate when immediate or before the height is known.
            if ( !immediate && this.measuredHeight != 0 )
            {
                this.animating = true;
                this.animatingToShown = true;
                // Start point for the offsets that onShowAnimationUpdate reports.
                final float original_y = this.container.getY();
                this.container.animate().yBy( this.measuredHeight )
                    .setInterpolator( this.showInterpolator )
                    .setUpdateListener( ( animation ) ->
                        ListController.this.onShowAnimationUpdate( original_y, animation ) )
                    .setListener( new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart( Animator animation )
                        {
                        }

                        @Override
                        public void onAnimationEnd( Animator animation )
                        {
                            // Only the end callback does work; the other callbacks are empty.
                            ListController.this.onVisibilityChanged( true );
                        }

                        @Override
                        public void onAnimationCancel( Animator animation )
                        {
                        }

                        @Override
                        public void onAnimationRepeat( Animator animation )
                        {
                        }
                    } )
                    .start();
            }
            else
            {
                this.onVisibilityChanged( true );
            }
        }
        else if ( !newState && (immediate || shown) )
        {
            // Listeners are told, and the text cleared, before the panel starts moving up.
            this.notifyListeners( false, true );
            this.clearText();
            if ( !immediate && this.measuredHeight != 0 )
            {
                this.animating = true;
                this.animatingToShown = false;
                // Moves up by the height, back to the hidden position set at first layout.
                this.container.animate().yBy( -this.measuredHeight )
                    .setInterpolator( this.hideInterpolator )
                    .setUpdateListener( this::onHideAnimationUpdate )
                    .setListener( new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart( Animator animation )
                        {
                        }

                        @Override
                        public void onAnimationEnd( Animator animation )
                        {
                            // Set to GONE only after the slide ends, so the panel stays visible
                            // while it moves.
                            ListController.this.container
                                .setVisibility( View.GONE );
                            ListController.this.onVisibilityChanged( false );
                        }

                        @Override
                        public void onAnimationCancel( Animator animation )
                        {
                        }

                        @Override
                        public void onAnimationRepeat( Animator animation )
                        {
                        }
                    } )
                    .start();
            }
            else
            {
                // Without a slide, the panel is hidden and finished in one step.
                this.container.setVisibility( View.GONE );
                this.onVisibilityChanged( false );
            }
        }
    }

    @Override
    protected boolean isActive()
    {
        // A non-standalone controller reports active at all times.
        if ( !this.standalone )
        {
            return true;
        }
        final boolean shown =
            this.container.getVisibility() == View.VISIBLE;
        // While an animation runs, the result is the state being animated to.
        return animating ? this.animatingToShown : shown;
    }

    @Override
    protected void saveToBundle( Bundle outState )
    {
        // A null bundle is ignored.
        if ( outState != null )
        {
            if ( this.animating )
            {
                // Stop a running animation before saving the state.
                this.container.animate().cancel();
                this.container.animate().setListener( null );
            }
            // Same key the constructor reads, so a recreated controller starts in the state
            // recorded here.
            final String visible_key = "SHSS_SHOWN." +
                Integer.toString( this.scope.ordinal() );
            outState.putBoolean( visible_key, this.isActive() );
        }
    }
}
