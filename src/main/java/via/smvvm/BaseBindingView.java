package via.smvvm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import via.smvvm.transitions.StateTransition;
import via.statemachine.State;
import via.statemachine.StateMachine;
import via.statemachine.interfaces.StateChangeListener;

/**
 * A custom view inflating its data binding layout and bound to a view model held in a live data
 * (as layouts pass it). While attached it plays the {@link StateTransition} it creates for each
 * state change of the view model's machine.
 *
 * @param <Binding>   the layout's binding
 * @param <ViewModel> the view model the view shows
 */
public abstract class BaseBindingView<Binding extends ViewDataBinding, ViewModel extends BaseViewModel>
        extends FrameLayout {

    /** The machine of the bound view model. */
    protected final MutableLiveData<StateMachine> stateMachine = new MutableLiveData<>();

    private final Binding binding;
    private ViewModel viewModel;
    private MutableLiveData<ViewModel> viewModelData;
    private final Observer<ViewModel> viewModelObserver = this::onViewModelChanged;
    private final StateChangeListener stateChangeListener = this::onMachineStateChanged;
    private StateMachine subscribedMachine;

    public BaseBindingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseBindingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), getLayoutResourceId(), this, true);
        setupChildViews();
        bindListeners();
    }

    protected abstract int getLayoutResourceId();

    public Binding getBinding() {
        return binding;
    }

    public ViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Binds the view to the view model held in the live data, now and whenever it changes.
     */
    public void setViewModel(@NonNull MutableLiveData<ViewModel> viewModelData) {
        if (this.viewModelData != null) {
            this.viewModelData.removeObserver(viewModelObserver);
        }
        this.viewModelData = viewModelData;
        bindLiveViewModel(viewModelData);
        bindLiveData(viewModelData);
        bindViewModel(viewModelData);
        observeViewModel(viewModelData);
        viewModelData.observeForever(viewModelObserver);
    }

    private void onViewModelChanged(ViewModel newViewModel) {
        if (newViewModel == null || newViewModel == viewModel) {
            return;
        }
        viewModel = newViewModel;
        stateMachine.setValue(newViewModel.getStateMachine());
        if (isAttachedToWindow()) {
            subscribeToMachine();
        }
        bindViewModel(newViewModel);
        onViewModelSet(newViewModel);
        onViewModelBound(newViewModel);
    }

    /** Called with the view model each time a new one is bound; applies the layout's bindings now. */
    public void bindViewModel(ViewModel viewModel) {
        binding.invalidateAll();
        binding.executePendingBindings();
    }

    /** Called once with the live data given to {@link #setViewModel(MutableLiveData)}. */
    public void bindViewModel(MutableLiveData<ViewModel> viewModelData) {
    }

    /** Called once with the live data given to {@link #setViewModel(MutableLiveData)}. */
    public void bindLiveViewModel(MutableLiveData<ViewModel> viewModelData) {
    }

    /** Called once with the live data given to {@link #setViewModel(MutableLiveData)}. */
    public void bindLiveData(MutableLiveData<ViewModel> viewModelData) {
    }

    /** Called once with the live data given to {@link #setViewModel(MutableLiveData)}. */
    protected void observeViewModel(MutableLiveData<ViewModel> viewModelData) {
    }

    /** Called after {@link #bindViewModel(BaseViewModel)} for each new view model. */
    protected void onViewModelSet(ViewModel viewModel) {
    }

    /** Called after {@link #onViewModelSet(BaseViewModel)} for each new view model. */
    protected void onViewModelBound(ViewModel viewModel) {
    }

    /** Called once the layout is inflated. */
    protected void setupChildViews() {
    }

    /** Called once the layout is inflated, after {@link #setupChildViews()}. */
    protected void bindListeners() {
    }

    /**
     * The animation to play when the machine moves from {@code previousState} to {@code newState},
     * or null for none.
     */
    @Nullable
    protected StateTransition createStateTransition(@Nullable State<?> newState, @Nullable State<?> previousState) {
        return null;
    }

    private void onMachineStateChanged(State newState, State previousState) {
        StateTransition transition = createStateTransition(newState, previousState);
        if (transition != null) {
            transition.start();
        }
    }

    private void subscribeToMachine() {
        StateMachine machine = stateMachine.getValue();
        if (machine == subscribedMachine) {
            return;
        }
        unsubscribeFromMachine();
        if (machine != null) {
            machine.subscribe(stateChangeListener);
            subscribedMachine = machine;
        }
    }

    private void unsubscribeFromMachine() {
        if (subscribedMachine != null) {
            subscribedMachine.unsubscribeListener(stateChangeListener);
            subscribedMachine = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        subscribeToMachine();
        if (viewModelData != null) {
            viewModelData.observeForever(viewModelObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (viewModelData != null) {
            viewModelData.removeObserver(viewModelObserver);
        }
        unsubscribeFromMachine();
        super.onDetachedFromWindow();
    }
}
