// Stand-in for FragNav's FragNavController (com.ncapdevi:frag-nav): one fragment stack per tab in
// one container. The top fragment of the current tab is shown; the others stay added but hidden.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class FragNavController {
    public static final int TAB1 = 0;

    private static final String KEY_PREFIX = FragNavController.class.getName() + ":";
    private static final String KEY_STACK_COUNT = KEY_PREFIX + "stackCount";
    private static final String KEY_CURRENT_INDEX = KEY_PREFIX + "currentIndex";
    private static final String KEY_TAG_COUNTER = KEY_PREFIX + "tagCounter";
    private static final String KEY_STACK = KEY_PREFIX + "stack";

    public enum TransactionType {
        PUSH,
        POP,
        REPLACE
    }

    public interface RootFragmentListener {
        int getNumberOfRootFragments();

        Fragment getRootFragment(int index);
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<List<Fragment>> stacks = new ArrayList<>();
    private int currentStackIndex = -1;
    private int tagCounter;

    private RootFragmentListener rootFragmentListener;
    private TransactionListener transactionListener;
    private FragNavTransactionOptions defaultTransactionOptions;
    private int fragmentHideStrategy;

    public FragNavController(@NonNull FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public RootFragmentListener getRootFragmentListener() {
        return rootFragmentListener;
    }

    public void setRootFragmentListener(RootFragmentListener rootFragmentListener) {
        this.rootFragmentListener = rootFragmentListener;
    }

    public TransactionListener getTransactionListener() {
        return transactionListener;
    }

    public void setTransactionListener(TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    public FragNavTransactionOptions getDefaultTransactionOptions() {
        return defaultTransactionOptions;
    }

    public void setDefaultTransactionOptions(FragNavTransactionOptions defaultTransactionOptions) {
        this.defaultTransactionOptions = defaultTransactionOptions;
    }

    /** Kept for the caller; fragments left by a push or a tab switch are always hidden, not detached. */
    public int getFragmentHideStrategy() {
        return fragmentHideStrategy;
    }

    public void setFragmentHideStrategy(int fragmentHideStrategy) {
        this.fragmentHideStrategy = fragmentHideStrategy;
    }

    public void initialize() {
        initialize(TAB1, null);
    }

    public void initialize(int index) {
        initialize(index, null);
    }

    /**
     * Restores the stacks saved by onSaveInstanceState when the bundle holds them and the
     * FragmentManager still has their fragments; otherwise starts afresh with only the root of
     * {@code index} created.
     */
    public void initialize(int index, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null && restore(savedInstanceState)) {
            notifyTab();
            return;
        }
        FragNavTransactionOptions options = defaultTransactionOptions;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (List<Fragment> stack : stacks) {
            for (Fragment fragment : stack) {
                transaction.remove(fragment);
            }
        }
        stacks.clear();
        int count = rootFragmentListener.getNumberOfRootFragments();
        for (int i = 0; i < count; i++) {
            stacks.add(new ArrayList<Fragment>());
        }
        checkIndex(index);
        currentStackIndex = index;
        Fragment root = rootFragmentListener.getRootFragment(index);
        add(transaction, root);
        stacks.get(index).add(root);
        commit(transaction, options);
        notifyTab();
    }

    public void switchTab(int index) {
        switchTab(index, null);
    }

    /** Hides the current tab's top fragment and shows the top of {@code index}, creating its root on first use. */
    public void switchTab(int index, @Nullable FragNavTransactionOptions transactionOptions) {
        checkIndex(index);
        if (index == currentStackIndex) {
            return;
        }
        FragNavTransactionOptions options = options(transactionOptions);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        setAnimations(transaction, options, false);
        Fragment current = getCurrentFrag();
        if (current != null) {
            transaction.hide(current);
        }
        currentStackIndex = index;
        List<Fragment> stack = stacks.get(index);
        if (stack.isEmpty()) {
            Fragment root = rootFragmentListener.getRootFragment(index);
            add(transaction, root);
            stack.add(root);
        } else {
            transaction.show(stack.get(stack.size() - 1));
        }
        commit(transaction, options);
        notifyTab();
    }

    public void pushFragment(@Nullable Fragment fragment) {
        pushFragment(fragment, null);
    }

    /** Adds {@code fragment} on top of the current stack and hides the fragment it covers. */
    public void pushFragment(@Nullable Fragment fragment, @Nullable FragNavTransactionOptions transactionOptions) {
        if (fragment == null) {
            return;
        }
        FragNavTransactionOptions options = options(transactionOptions);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        setAnimations(transaction, options, false);
        Fragment current = getCurrentFrag();
        if (current != null) {
            transaction.hide(current);
        }
        add(transaction, fragment);
        stacks.get(currentStackIndex).add(fragment);
        commit(transaction, options);
        notifyFragment(TransactionType.PUSH);
    }

    public void popFragment() {
        popFragment(null);
    }

    /** Removes the top fragment of the current stack and shows the one below; the root cannot be popped. */
    public void popFragment(@Nullable FragNavTransactionOptions transactionOptions) {
        List<Fragment> stack = stacks.get(currentStackIndex);
        if (stack.size() <= 1) {
            throw new UnsupportedOperationException("The root fragment of a stack cannot be popped");
        }
        FragNavTransactionOptions options = options(transactionOptions);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        setAnimations(transaction, options, true);
        transaction.remove(stack.remove(stack.size() - 1));
        transaction.show(stack.get(stack.size() - 1));
        commit(transaction, options);
        notifyFragment(TransactionType.POP);
    }

    public void replaceFragment(@NonNull Fragment fragment) {
        replaceFragment(fragment, null);
    }

    /** Puts {@code fragment} in place of the top fragment of the current stack. */
    public void replaceFragment(@NonNull Fragment fragment, @Nullable FragNavTransactionOptions transactionOptions) {
        List<Fragment> stack = stacks.get(currentStackIndex);
        FragNavTransactionOptions options = options(transactionOptions);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        setAnimations(transaction, options, false);
        if (!stack.isEmpty()) {
            transaction.remove(stack.remove(stack.size() - 1));
        }
        add(transaction, fragment);
        stack.add(fragment);
        commit(transaction, options);
        notifyFragment(TransactionType.REPLACE);
    }

    public void clearStack() {
        clearStack(null);
    }

    /** Removes every fragment above the root of the current stack and shows the root. */
    public void clearStack(@Nullable FragNavTransactionOptions transactionOptions) {
        List<Fragment> stack = stacks.get(currentStackIndex);
        if (stack.size() <= 1) {
            return;
        }
        FragNavTransactionOptions options = options(transactionOptions);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        setAnimations(transaction, options, true);
        while (stack.size() > 1) {
            transaction.remove(stack.remove(stack.size() - 1));
        }
        transaction.show(stack.get(0));
        commit(transaction, options);
        notifyFragment(TransactionType.POP);
    }

    @Nullable
    public Fragment getCurrentFrag() {
        if (currentStackIndex < 0 || currentStackIndex >= stacks.size()) {
            return null;
        }
        List<Fragment> stack = stacks.get(currentStackIndex);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** A copy of the current tab's stack, root first; null before initialize. */
    @Nullable
    public List<Fragment> getCurrentStack() {
        return getStack(currentStackIndex);
    }

    /** A copy of the stack of tab {@code index}, root first; null for an index that has no stack. */
    @Nullable
    public List<Fragment> getStack(int index) {
        if (index < 0 || index >= stacks.size()) {
            return null;
        }
        return new ArrayList<>(stacks.get(index));
    }

    public int getCurrentStackIndex() {
        return currentStackIndex;
    }

    public boolean isRootFragment() {
        List<Fragment> stack = getCurrentStack();
        return stack == null || stack.size() <= 1;
    }

    /** The number of tabs (stacks). */
    public int getSize() {
        return stacks.size();
    }

    /** Saves the tab count, the current tab and the fragment tags of each stack. */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(KEY_STACK_COUNT, stacks.size());
        outState.putInt(KEY_CURRENT_INDEX, currentStackIndex);
        outState.putInt(KEY_TAG_COUNTER, tagCounter);
        for (int i = 0; i < stacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : stacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }

    private boolean restore(Bundle savedInstanceState) {
        if (!savedInstanceState.containsKey(KEY_STACK_COUNT)) {
            return false;
        }
        int count = savedInstanceState.getInt(KEY_STACK_COUNT);
        List<List<Fragment>> restored = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ArrayList<String> tags = savedInstanceState.getStringArrayList(KEY_STACK + i);
            List<Fragment> stack = new ArrayList<>();
            if (tags != null) {
                for (String tag : tags) {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment == null) {
                        return false;
                    }
                    stack.add(fragment);
                }
            }
            restored.add(stack);
        }
        stacks.clear();
        stacks.addAll(restored);
        currentStackIndex = savedInstanceState.getInt(KEY_CURRENT_INDEX);
        tagCounter = savedInstanceState.getInt(KEY_TAG_COUNTER);
        return true;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= stacks.size()) {
            throw new IndexOutOfBoundsException("Tab index " + index + " is outside 0 until " + stacks.size());
        }
    }

    private FragNavTransactionOptions options(@Nullable FragNavTransactionOptions transactionOptions) {
        return transactionOptions != null ? transactionOptions : defaultTransactionOptions;
    }

    /**
     * Only the custom animations are applied here; the library also applies the options'
     * transition, transition style and shared elements to the transaction.
     */
    private void setAnimations(FragmentTransaction transaction, @Nullable FragNavTransactionOptions options, boolean pop) {
        if (options == null) {
            return;
        }
        if (pop) {
            transaction.setCustomAnimations(options.popEnterAnimation, options.popExitAnimation);
        } else {
            transaction.setCustomAnimations(options.enterAnimation, options.exitAnimation);
        }
    }

    private void add(FragmentTransaction transaction, Fragment fragment) {
        transaction.add(containerId, fragment, "fragnav:" + (tagCounter++));
    }

    private void commit(FragmentTransaction transaction, @Nullable FragNavTransactionOptions options) {
        if (options != null && options.allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException alreadyExecuting) {
            // Called from inside another transaction: the FragmentManager runs this one right after.
            if (!String.valueOf(alreadyExecuting.getMessage()).contains("already executing")) throw alreadyExecuting;
        }
    }

    private void notifyTab() {
        if (transactionListener != null) {
            transactionListener.onTabTransaction(getCurrentFrag(), currentStackIndex);
        }
    }

    private void notifyFragment(TransactionType type) {
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(getCurrentFrag(), type);
        }
    }
}
