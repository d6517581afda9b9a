/*
 * Keeps up to eight context instance handles, one per known bean identifier, each in its own
 * volatile field, with one lock shared by all of them. computeIfAbsent, getIfPresent and remove
 * each map the identifier string to its field through a switch, and throw IllegalArgumentException
 * for any other string. Creation uses double-checked locking: a volatile read with no lock returns
 * a handle that already exists, and only an empty slot takes the lock, checks again and calls the
 * supplier. Removal, clear and getAllPresent always take the lock, so they never run at the same
 * time as a creation. The identifier-to-field mapping is repeated in three switches and must stay
 * identical in all of them.
 */
package io.quarkus.arc.generator;

import io.quarkus.arc.ContextInstanceHandle;
import io.quarkus.arc.impl.ContextInstances;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Default_jakarta_enterprise_context_ApplicationScoped_ContextInstances implements ContextInstances {

    /**
     * Being volatile, a handle written under the lock by one thread is fully visible to the
     * lock-free reads in getOrCreate and getIfPresent on other threads; the same holds for
     * instance1 to instance7. Null means the slot is empty.
     */
    private volatile ContextInstanceHandle instance0;
    private volatile ContextInstanceHandle instance1;
    private volatile ContextInstanceHandle instance2;
    private volatile ContextInstanceHandle instance3;
    private volatile ContextInstanceHandle instance4;
    private volatile ContextInstanceHandle instance5;
    private volatile ContextInstanceHandle instance6;
    private volatile ContextInstanceHandle instance7;
    /**
     * One lock guards all eight slots, so a slow supplier for one bean also delays creating or
     * removing any other bean. Because it is reentrant, a supplier that calls computeIfAbsent for
     * a different bean on the same thread takes it again instead of blocking on itself.
     */
    private final Lock lock;

    public Default_jakarta_enterprise_context_ApplicationScoped_ContextInstances() {
        this.lock = new ReentrantLock();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public ContextInstanceHandle computeIfAbsent(String beanId,
            java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // A String switch compares by hashCode and then equals, so a null beanId throws
        // NullPointerException before any case is tried. The case order does not follow the field
        // numbers: the last case maps to instance0.
        switch (beanId) {
            case "QdZg1cXs34dPRiG8Uz7lyUDudlo":
                return getOrCreate1(constructor);
            case "wMCaaBdETkyYt9S10UhLf-DhkWk":
                return getOrCreate2(constructor);
            case "d3OszmtYcfJEgu_EqbsiytgZg5I":
                return getOrCreate3(constructor);
            case "I5stJvZH3UxKzozCUfUWDRdW0pc":
                return getOrCreate4(constructor);
            case "vp275ZZxGKm2mmG97dNkv007YMI":
                return getOrCreate5(constructor);
            case "-PlsCkUOYKC7qNOzCnKclJqQ-zk":
                return getOrCreate6(constructor);
            case "N80A159oF8msb0BBZG1sW4wdTGk":
                return getOrCreate7(constructor);
            case "2PDCLsDNqa1ZJAWsxi6TwH3p7ek":
                return getOrCreate0(constructor);
        }
        // Reached only when the identifier matches none of the eight cases.
        throw new IllegalArgumentException("Unknown bean identifier");
    }

    private ContextInstanceHandle getOrCreate0(java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // The volatile field is read once into a local, so the fast path costs a single volatile
        // read and returns exactly the value it tested.
        ContextInstanceHandle instance = instance0;
        if (instance == null) {
            lock.lock();
            try {
                // The second check is needed because another thread may fill the slot between the
                // unlocked read and getting the lock. For example, threads A and B both read null,
                // A locks and creates the handle, then B locks, sees it set and skips the
                // supplier. Without this check the supplier would run twice and the first handle
                // would be overwritten.
                if (instance0 == null) {
                    // If the supplier throws, the field stays null, finally releases the lock and
                    // the exception reaches the caller, so the next call tries again. If it
                    // returns null, the slot stays empty and every later call runs the supplier
                    // again.
                    instance0 = constructor.get();
                }
            } finally {
                lock.unlock();
            }
            // The field is read again here because the local still holds the null seen before
            // locking.
            return instance0;
        }
        return instance;
    }

    private ContextInstanceHandle getOrCreate1(java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // Same double-checked creation as getOrCreate0, for instance1.
        ContextInstanceHandle instance = instance1;
        if (instance == null) {
            lock.lock();
            try {
                if (instance1 == null) {
                    instance1 = constructor.get();
                }
            } finally {
                lock.unlock();
            }
            return instance1;
        }
        return instance;
    }

    private ContextInstanceHandle getOrCreate2(java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // Same double-checked creation as getOrCreate0, for instance2.
        ContextInstanceHandle instance = instance2;
        if (instance == null) {
            lock.lock();
            try {
                if (instance2 == null) {
                    instance2 = constructor.get();
                }
            } finally {
                lock.unlock();
            }
            return instance2;
        }
        return instance;
    }

    private ContextInstanceHandle getOrCreate3(java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // Same double-checked creation as getOrCreate0, for instance3.
        ContextInstanceHandle instance = instance3;
        if (instance == null) {
            lock.lock();
            try {
                if (instance3 == null) {
                    instance3 = constructor.get();
                }
            } finally {
                lock.unlock();
            }
            return instance3;
        }
        return instance;
    }

    private ContextInstanceHandle getOrCreate4(java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // Same double-checked creation as getOrCreate0, for instance4.
        ContextInstanceHandle instance = instance4;
        if (instance == null) {
            lock.lock();
            try {
                if (instance4 == null) {
                    instance4 = constructor.get();
                }
            } finally {
                lock.unlock();
            }
            return instance4;
        }
        return instance;
    }

    private ContextInstanceHandle getOrCreate5(java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // Same double-checked creation as getOrCreate0, for instance5.
        ContextInstanceHandle instance = instance5;
        if (instance == null) {
            lock.lock();
            try {
                if (instance5 == null) {
                    instance5 = constructor.get();
                }
            } finally {
                lock.unlock();
            }
            return instance5;
        }
        return instance;
    }

    private ContextInstanceHandle getOrCreate6(java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // Same double-checked creation as getOrCreate0, for instance6.
        ContextInstanceHandle instance = instance6;
        if (instance == null) {
            lock.lock();
            try {
                if (instance6 == null) {
                    instance6 = constructor.get();
                }
            } finally {
                lock.unlock();
            }
            return instance6;
        }
        return instance;
    }

    private ContextInstanceHandle getOrCreate7(java.util.function.Supplier<ContextInstanceHandle<?>> constructor) {
        // Same double-checked creation as getOrCreate0, for instance7.
        ContextInstanceHandle instance = instance7;
        if (instance == null) {
            lock.lock();
            try {
                if (instance7 == null) {
                    instance7 = constructor.get();
                }
            } finally {
                lock.unlock();
            }
            return instance7;
        }
        return instance;
    }

    @Override
    public ContextInstanceHandle getIfPresent(String beanId) {
        // Takes no lock and does a single volatile read, so it never calls a supplier, returns
        // null for an empty slot, and may return a handle that a concurrent remove clears right
        // afterwards.
        switch (beanId) {
            case "QdZg1cXs34dPRiG8Uz7lyUDudlo":
                return instance1;
            case "wMCaaBdETkyYt9S10UhLf-DhkWk":
                return instance2;
            case "d3OszmtYcfJEgu_EqbsiytgZg5I":
                return instance3;
            case "I5stJvZH3UxKzozCUfUWDRdW0pc":
                return instance4;
            case "vp275ZZxGKm2mmG97dNkv007YMI":
                return instance5;
            case "-PlsCkUOYKC7qNOzCnKclJqQ-zk":
                return instance6;
            case "N80A159oF8msb0BBZG1sW4wdTGk":
                return instance7;
            case "2PDCLsDNqa1ZJAWsxi6TwH3p7ek":
                return instance0;
        }
        throw new IllegalArgumentException("Unknown bean identifier");
    }

    @Override
    public ContextInstanceHandle remove(String beanId) {
        // Uses the same identifier-to-slot mapping as computeIfAbsent, so a handle is removed from
        // the slot it was created in.
        switch (beanId) {
            case "QdZg1cXs34dPRiG8Uz7lyUDudlo":
                return remove1();
            case "wMCaaBdETkyYt9S10UhLf-DhkWk":
                return remove2();
            case "d3OszmtYcfJEgu_EqbsiytgZg5I":
                return remove3();
            case "I5stJvZH3UxKzozCUfUWDRdW0pc":
                return remove4();
            case "vp275ZZxGKm2mmG97dNkv007YMI":
                return remove5();
            case "-PlsCkUOYKC7qNOzCnKclJqQ-zk":
                return remove6();
            case "N80A159oF8msb0BBZG1sW4wdTGk":
                return remove7();
            case "2PDCLsDNqa1ZJAWsxi6TwH3p7ek":
                return remove0();
        }
        throw new IllegalArgumentException("Unknown bean identifier");
    }

    private ContextInstanceHandle remove0() {
        // Locked so that a removal cannot fall between the recheck and the write of a creation in
        // progress. It returns the previous handle, or null if the slot was already empty.
        lock.lock();
        try {
            ContextInstanceHandle ret = instance0;
            // The test only skips writing null over a slot that is already null; the result is the
            // same either way.
            if (ret != null) {
                instance0 = null;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    private ContextInstanceHandle remove1() {
        // Same locked read-and-clear as remove0, for instance1.
        lock.lock();
        try {
            ContextInstanceHandle ret = instance1;
            if (ret != null) {
                instance1 = null;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    private ContextInstanceHandle remove2() {
        // Same locked read-and-clear as remove0, for instance2.
        lock.lock();
        try {
            ContextInstanceHandle ret = instance2;
            if (ret != null) {
                instance2 = null;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    private ContextInstanceHandle remove3() {
        // Same locked read-and-clear as remove0, for instance3.
        lock.lock();
        try {
            ContextInstanceHandle ret = instance3;
            if (ret != null) {
                instance3 = null;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    private ContextInstanceHandle remove4() {
        // Same locked read-and-clear as remove0, for instance4.
        lock.lock();
        try {
            ContextInstanceHandle ret = instance4;
            if (ret != null) {
                instance4 = null;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    private ContextInstanceHandle remove5() {
        // Same locked read-and-clear as remove0, for instance5.
        lock.lock();
        try {
            ContextInstanceHandle ret = instance5;
            if (ret != null) {
                instance5 = null;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    private ContextInstanceHandle remove6() {
        // Same locked read-and-clear as remove0, for instance6.
        lock.lock();
        try {
            ContextInstanceHandle ret = instance6;
            if (ret != null) {
                instance6 = null;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    private ContextInstanceHandle remove7() {
        // Same locked read-and-clear as remove0, for instance7.
        lock.lock();
        try {
            ContextInstanceHandle ret = instance7;
            if (ret != null) {
                instance7 = null;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        // Empties all eight slots under one lock hold, so no creation can run partway through.
        // Nothing is returned, so a caller that needs the dropped handles must collect them with
        // getAllPresent first.
        lock.lock();
        try {
            instance1 = null;
            instance6 = null;
            instance4 = null;
            instance3 = null;
            instance5 = null;
            instance7 = null;
            instance0 = null;
            instance2 = null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public java.util.Set<ContextInstanceHandle<?>> getAllPresent() {
        lock.lock();
        try {
            // A new HashSet is built on every call, which gives the caller a snapshot taken under
            // the lock that it can change freely. Its iteration order has nothing to do with slot
            // numbers, and two slots holding equal handles would appear as one element.
            java.util.Set<ContextInstanceHandle<?>> all = new java.util.HashSet<>();
            if (instance1 != null) {
                all.add(instance1);
            }
            if (instance6 != null) {
                all.add(instance6);
            }
            if (instance4 != null) {
                all.add(instance4);
            }
            if (instance3 != null) {
                all.add(instance3);
            }
            if (instance5 != null) {
                all.add(instance5);
            }
            if (instance7 != null) {
                all.add(instance7);
            }
            if (instance0 != null) {
                all.add(instance0);
            }
            if (instance2 != null) {
                all.add(instance2);
            }
            return all;
        } finally {
            lock.unlock();
        }
    }
}
