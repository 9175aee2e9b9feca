/*
 * Declares one callback, removeFragment, for implementing classes to supply.
 */
package in.mellavo.guessup_emoji;

public interface FragmentListener {
    public void removeFragment();
}
