// Stand-in for ormx.android.OrmModel (outside ORM library): base of the mapped models.
// It has no fields and no bean getters, so Jackson and Kotlin only see the models' own fields.
package ormx.android;

public abstract class OrmModel {

    /** Called by OrmDao.insert before the column values are read. */
    protected void onPreInsert() {
    }

    /** Called by OrmDao.update before the column values are read. */
    protected void onPreUpdate() {
    }

    /** Called by OrmDao.insert after a successful insert, with the new row id (a Long). */
    protected void onInsert(Object genId) {
    }
}
