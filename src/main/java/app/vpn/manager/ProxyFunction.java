/*
 * Packs several unrelated two-argument callbacks into one Function2: kind picks the behaviour and
 * payload holds its captured input. Kind 0 forwards a connect result, a success flag and a
 * message, to VpnJsBridge.onConnectResult. Kinds 1 and 2 are text searches. Given text and a start
 * index, they return a Pair of match index and match length, or null when nothing is found. Any
 * other kind is a fold step over coroutine context elements. It counts elements that agree with a
 * SafeCollector's collect context and throws when the Job belongs to another coroutine. The casts
 * fail with ClassCastException if kind and payload types disagree.
 */
package app.vpn.manager;

import com.mad.app.vpn.VpnJsBridge;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function2;

import kotlin.text.StringsKt;

import kotlin.coroutines.CoroutineContext;
import kotlin.ranges.IntRange;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.internal.ScopeCoroutine;

import kotlin.Pair;

import kotlinx.coroutines.flow.internal.SafeCollector;

public final class ProxyFunction implements Function2
{
    /**
     * Selects the branch in invoke; 0, 1 and 2 each have their own case, and every other value
     * takes the default branch.
     */
    public final int kind;
    /**
     * Captured input for the chosen branch: the bridge for 0, a char array for 1, a List of String
     * for 2, a SafeCollector otherwise.
     */
    public final Object payload;

    public ProxyFunction(int kind, Object payload)
    {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object p1, Object p2)
    {
        switch (this.kind)
        {
            case 0:
            {
                // Returns whatever onConnectResult returns; p1 must be a Boolean and p2 a String
                // or null.
                return VpnJsBridge.onConnectResult((VpnJsBridge) payload, (Boolean) p1, (String) p2);
            }
            case 1:
            {
                /* index of the first of the chars at or after start, with length 1 */
                char[] chars = (char[]) payload;
                CharSequence text = (CharSequence) p1;
                int start = (Integer) p2;
                // Fails with NullPointerException on null text before any search.
                text.getClass();
                // Case-sensitive search for any char of the array; for example chars {',', ';'} in
                // "a;b,c" from start 0 give 1, so the result is Pair(1, 1), since a single char
                // always has length 1.
                int index = StringsKt.indexOfAny(text, chars, start, false);
                if (index < 0)
                {
                    return null;
                }
                return new Pair(index, 1);
            }
            case 2:
            {
                /* index and length of the first of the strings found at or after start */
                List candidates = (List) payload;
                CharSequence text = (CharSequence) p1;
                int start = (Integer) p2;
                text.getClass();
                Pair pair = null;
                // A lone candidate is searched with plain indexOf; several candidates need the
                // position-by-position scan below so that the earliest position across all of them
                // wins.
                if (candidates.size() == 1)
                {
                    int size = candidates.size();
                    if (size == 0)
                    {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (size != 1)
                    {
                        throw new IllegalArgumentException("List has more than one element.");
                    }
                    String single = (String) candidates.get(0);
                    int found = StringsKt.indexOf(text, single, start, false);
                    if (found >= 0)
                    {
                        // Holds the matched string itself; its length is taken once both paths
                        // meet at the end.
                        pair = new Pair(found, single);
                    }
                }
                else
                {
                    // A negative start is clamped to 0, and the range runs up to text.length()
                    // inclusive, so a zero-length candidate can still match at the very end.
                    int first = Math.max(0, start);
                    IntRange range = new IntRange(first, text.length());
                    int last = range.getLast();
                    int step = range.getStep();
                    // String text uses String.regionMatches. Other char sequences go through
                    // StringsKt.regionMatchesImpl with the same arguments.
                    if (!(text instanceof String)) {
                        if (step > 0 && first <= last || step < 0 && last <= first)
                        {
                            int index = first;
                            while (true)
                            {
                                Object matchedPrefix = null;
                                // At each position the candidates are tried in list order and the
                                // first match wins, not the longest: with ["ab", "a"] on "xab" the
                                // result is Pair(1, 2), with ["a", "ab"] it is Pair(1, 1).
                                Iterator iterator = candidates.iterator();
                                while (true)
                                {
                                    if (!iterator.hasNext())
                                    {
                                        break;
                                    }
                                    String element = (String) iterator.next();
                                    if (StringsKt.regionMatchesImpl(element, 0, text, index, element.length(), false))
                                    {
                                        matchedPrefix = element;
                                        break;
                                    }
                                }
                                String s = (String) matchedPrefix;
                                if (s != null)
                                {
                                    pair = new Pair(index, s);
                                    break;
                                }
                                // Stops after testing the last position; leaving here with no
                                // match keeps pair null.
                                if (index == last)
                                {
                                    break;
                                }
                                index += step;
                            }
                        }
                    } else {
                        if (step > 0 && first <= last || step < 0 && last <= first)
                        {
                            int index = first;
                            while (true)
                            {
                                Object matchedPrefix = null;
                                Iterator iterator = candidates.iterator();
                                while (true)
                                {
                                    if (!iterator.hasNext())
                                    {
                                        break;
                                    }
                                    String element = (String) iterator.next();
                                    // Case-sensitive comparison of the whole candidate against
                                    // text at index; a candidate that runs past the end of text
                                    // does not match.
                                    if (element.regionMatches(0, (String) text, index, element.length()))
                                    {
                                        matchedPrefix = element;
                                        break;
                                    }
                                }
                                String s = (String) matchedPrefix;
                                if (s != null)
                                {
                                    pair = new Pair(index, s);
                                    break;
                                }
                                if (index == last)
                                {
                                    break;
                                }
                                index += step;
                            }
                        }
                    }
                }
                // Both search paths meet here, and the matched string is turned into its length so
                // callers get Pair(index, length).
                if (pair != null)
                {
                    Object index = pair.getFirst();
                    String string = (String) pair.getSecond();
                    return new Pair(index, string.length());
                }
                return null;
            }
            default:
            {
                /* counts context elements matching the collector's context, MIN_VALUE on a mismatch */
                SafeCollector collector = (SafeCollector) payload;
                // count is the running fold value and element is the context element being
                // visited.
                int count = (Integer) p1;
                CoroutineContext.Element element = (CoroutineContext.Element) p2;
                CoroutineContext.Key key = element.getKey();
                // The collector's own element under the same key, or null if its context has none.
                CoroutineContext.Element collectContext = collector.collectContext.get(key);
                if (key == Job.Key)
                {
                    Job expectedContext = (Job) collectContext;
                    Job actualContext = (Job) element;
                    while (true)
                    {
                        // Walks up parent jobs only through ScopeCoroutine frames. It stops at the
                        // expected context, at null, or at any other context type.
                        if (actualContext == null || actualContext == expectedContext || !(actualContext instanceof ScopeCoroutine))
                        {
                            break;
                        }
                        ScopeCoroutine frame = (ScopeCoroutine) actualContext;
                        actualContext = frame.getParent();
                    }
                    // The walk must end exactly at the collector's Job; a Job from an unrelated
                    // coroutine, or a chain that ends at null while a Job is expected, throws.
                    if (actualContext != expectedContext)
                    {
                        throw new IllegalStateException("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + actualContext + ", expected child of " + expectedContext + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'");
                    }
                    // Count rises only when the collector has its own Job; when it has none,
                    // passing the check leaves count unchanged.
                    return expectedContext != null ? count + 1 : count;
                }
                if (element != collectContext)
                {
                    // MIN_VALUE marks a mismatch: the element is not the same instance, compared
                    // by reference, as the collector's element under that key.
                    return Integer.MIN_VALUE;
                }
                // Identical element counts as one more match; for example count 2 becomes 3.
                return count + 1;
            }
        }
    }
}
