package app.vpn.manager;

import com.mad.app.vpn.VpnJsBridge;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import k3.p_2;

import q3.k_2;

import t3.d1_2;
import t3.j_2;
import t3.r_2;
import t3.v0_2;

import x2.h_2;

import x3.v_2;

/**
 * Two-argument function whose behaviour depends on kind. 0 forwards a connect result, 1 and 2
 * search text, and any other value checks coroutine contexts.
 */
public final class ProxyFunction implements p_2
{
    public final int kind;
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
                // p1 must be a Boolean and p2 a String, or the casts throw.
                return VpnJsBridge.onConnectResult((VpnJsBridge) payload, (Boolean) p1, (String) p2);
            }
            case 1:
            {
                /* index of the first of the chars at or after start, with length 1 */
                char[] chars = (char[]) payload;
                CharSequence text = (CharSequence) p1;
                int start = (Integer) p2;
                // Throws NullPointerException on a null text before any search is made.
                text.getClass();
                int index = k_2.c0(text, chars, start, false);
                // A negative index means no char matched at or after start.
                if (index < 0)
                {
                    return null;
                }
                // Every match here is a single char, so the length is fixed at 1.
                return new h_2(index, 1);
            }
            case 2:
            {
                /* index and length of the first of the strings found at or after start */
                List candidates = (List) payload;
                CharSequence text = (CharSequence) p1;
                int start = (Integer) p2;
                text.getClass();
                h_2 pair = null;
                // A single candidate uses one substring search instead of the per-position scan
                // below.
                if (candidates.size() == 1)
                {
                    int size = candidates.size();
                    if (size == 0)
                    {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (size != 1)
                    {
                        m4.c_2.c("List has more than one element.");
                        return null;
                    }
                    String single = (String) candidates.get(0);
                    int found = k_2.b0(text, single, start, 4);
                    if (found >= 0)
                    {
                        pair = new h_2(found, single);
                    }
                }
                else
                {
                    // A negative start is clamped to 0. If first is already past the range end,
                    // the guard below skips the scan and no match is found.
                    int first = Math.max(0, start);
                    n3.a_2 range = new n3.c_2(first, text.length(), 1);
                    int last = range.c;
                    int step = range.d;
                    // String text uses String.regionMatches. Other char sequences go through
                    // k_2.g0 with the same arguments.
                    if (!(text instanceof String)) {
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
                                    // Candidates are tried in list order, so at each index the
                                    // first listed match wins, even if a longer candidate also
                                    // matches there.
                                    if (k_2.g0(element, 0, text, index, element.length(), false))
                                    {
                                        matchedPrefix = element;
                                        break;
                                    }
                                }
                                String s = (String) matchedPrefix;
                                if (s != null)
                                {
                                    pair = new h_2(index, s);
                                    break;
                                }
                                // Tested after the match check, so the position equal to last is
                                // still tried before the loop stops.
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
                                    if (element.regionMatches(0, (String) text, index, element.length()))
                                    {
                                        matchedPrefix = element;
                                        break;
                                    }
                                }
                                String s = (String) matchedPrefix;
                                if (s != null)
                                {
                                    pair = new h_2(index, s);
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
                // The matched string is reduced to its length, so kinds 1 and 2 both return index
                // and length.
                if (pair != null)
                {
                    Object index = pair.b;
                    String string = (String) pair.c;
                    return new h_2(index, string.length());
                }
                return null;
            }
            default:
            {
                /* counts context elements matching the collector's context, MIN_VALUE on a mismatch */
                v_2 collector = (v_2) payload;
                int count = (Integer) p1;
                b3.f_2 element = (b3.f_2) p2;
                b3.g_2 key = element.getKey();
                // Looks up the collector's element for the same key, to compare with the emitted
                // one.
                b3.f_2 collectContext = collector.c.Q(key);
                if (key == r_2.c)
                {
                    v0_2 expectedContext = (v0_2) collectContext;
                    v0_2 actualContext = (v0_2) element;
                    while (true)
                    {
                        // Walks up parent jobs only through y3.r_2 frames. It stops at the
                        // expected context, at null, or at any other context type.
                        if (actualContext == null || actualContext == expectedContext || !(actualContext instanceof y3.r_2))
                        {
                            break;
                        }
                        y3.r_2 frame = (y3.r_2) actualContext;
                        // A frame without a job ends the walk with null.
                        j_2 job = (j_2) d1_2.c.get(frame);
                        actualContext = job == null ? null : job.getParent();
                    }
                    // Ending anywhere other than the expected context means the emission came from
                    // a different coroutine.
                    if (actualContext != expectedContext)
                    {
                        throw new IllegalStateException("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + actualContext + ", expected child of " + expectedContext + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'");
                    }
                    // The job key adds to the count only when the collector has a job of its own.
                    return expectedContext != null ? count + 1 : count;
                }
                // Every other key needs the very same element, compared by reference. A mismatch
                // returns MIN_VALUE instead of a count.
                if (element != collectContext)
                {
                    return Integer.MIN_VALUE;
                }
                return count + 1;
            }
        }
    }
}
