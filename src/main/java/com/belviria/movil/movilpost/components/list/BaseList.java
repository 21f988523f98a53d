/*
 * Adapts a mutable List to an Android list widget so that each row is drawn from one element.
 * Every mutating method changes the list while holding a private lock, releases it, and then calls
 * notifyDataSetChanged so that attached views refresh. Subclasses supply newView, which builds an
 * empty row, and bindView, which fills a row for a position. getView reuses a recycled row when
 * one is offered, so bindView must overwrite everything a row shows.
 */
package com.belviria.movil.movilpost.components.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class BaseList<T> extends BaseAdapter implements Iterable<T>
{
    protected final Context context;
    protected final LayoutInflater inflater;
    /**
     * The constructor stores the caller's list as is, and getItems returns that same instance, so
     * edits made through it skip the lock and the change notification.
     */
    protected final List<T> objects;
    /**
     * Guards only the mutating methods; getCount, getItem, containsItem and iterator read without
     * taking it.
     */
    private final Object lock = new Object();

    public BaseList(Context context, List<T> objects)
    {
        this.context = context;
        // Fetched from the application context, so the inflater does not hold on to the context
        // passed in.
        this.inflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.objects = objects;
    }

    public BaseList(Context context)
    {
        this(context, new ArrayList<T>());
    }

    /**
     * Calls add(index, item), so the item is inserted before the current occupant and later items
     * shift right; valid indexes are 0..size.
     */
    public void setItem(int index, T item)
    {
        synchronized (lock) {
            objects.add(index, item);
        }
        notifyDataSetChanged();
    }

    public void addItem(T item)
    {
        synchronized (lock) {
            objects.add(item);
        }
        notifyDataSetChanged();
    }

    public void addItem(int index, T item)
    {
        synchronized (lock) {
            objects.add(index, item);
        }
        notifyDataSetChanged();
    }

    public void addItems(Collection<T> items)
    {
        synchronized (lock) {
            objects.addAll(items);
        }
        notifyDataSetChanged();
    }

    public boolean containsItem(T item)
    {
        return objects.contains(item);
    }

    public void removeItem(T item)
    {
        synchronized (lock) {
            objects.remove(item);
        }
        notifyDataSetChanged();
    }

    public void clearItems()
    {
        synchronized (lock) {
            objects.clear();
        }
        notifyDataSetChanged();
    }

    public List<T> getItems()
    {
        return objects;
    }

    public void setItems(Collection<T> items)
    {
        synchronized (lock) {
            objects.clear();
            objects.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Arrays.asList wraps the array, and setItems copies its elements into the held list with
     * addAll.
     */
    public void setItems(T ... items)
    {
        setItems(Arrays.asList(items));
    }

    public void sort(Comparator<? super T> comparator)
    {
        synchronized (lock) {
            Collections.sort(objects, comparator);
        }
        notifyDataSetChanged();
    }

    public void reverse()
    {
        synchronized (lock) {
            Collections.reverse(objects);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return objects.size();
    }

    @Override
    public T getItem(int index)
    {
        return objects.get(index);
    }

    @Override
    public Iterator<T> iterator()
    {
        return objects.iterator();
    }

    /**
     * BaseAdapter.isEmpty is based on getCount, so this is true whenever the list has at least one
     * element.
     */
    public boolean isNotEmpty()
    {
        return !isEmpty();
    }

    protected abstract View newView(ViewGroup parent);
    protected abstract void bindView(int pos, View view);

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A non-null convertView is a row that was built earlier by newView and is now recycled.
        final View view = (convertView != null) ? convertView : newView(parent);
        bindView(position, view);
        return view;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so an item's id changes whenever an earlier item is inserted or
        // removed.
        return position;
    }
}
