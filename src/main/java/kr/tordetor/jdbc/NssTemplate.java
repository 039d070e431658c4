/*
 * Runs JDBC work for one model type T, which a subclass fixes through its type argument and which
 * carries NssModel. After the transaction manager and JdbcTemplate are injected,
 * afterPropertiesSet collects the model's public getters into mappedProps. add builds its INSERT
 * columns and bound values from those getters, while get selects one row by the NssModel key
 * column. begin, commit and rollback wrap the transaction manager through an NssTrx holder.
 */
package kr.tordetor.jdbc;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ClassUtils;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * mybatis 대신에 사용할 수 있는 JDBC Template
 * @param <T>
 */
public class NssTemplate<T> implements InitializingBean {
    private PlatformTransactionManager ptm;
    private JdbcTemplate jdbcTemplate;
    /**
     * Shared by every instance; PROPAGATION_REQUIRED makes begin join a transaction already
     * running on the thread or start a new one.
     */
    static DefaultTransactionDefinition trxDef = new DefaultTransactionDefinition(
            TransactionDefinition.PROPAGATION_REQUIRED);

    @Autowired
    public void setTransactionManager(final PlatformTransactionManager transactionManager) {
        this.ptm = transactionManager;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    @Autowired
    public void setJdbcTemplate(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Keyed by getter name, such as getLotId, with each descriptor carrying the capitalised column
     * name as its display name.
     */
    private HashMap<String, PropertyDescriptor> mappedProps = new HashMap<>();

    @Override
    public void afterPropertiesSet() throws Exception {
        final PropertyDescriptor[] pds = BeanUtils.getPropertyDescriptors(getGenericType());
        for (final PropertyDescriptor pd : pds) {
            final Method method = pd.getReadMethod();
            // Keeps public getters other than getClass that lack NssIgnore; a property with only a
            // setter is skipped.
            if (pd.getReadMethod() != null && ClassUtils.isPublicMethod(method) && !ClassUtils.isGetClassMethod(method)
                    && !method.isAnnotationPresent(NssIgnore.class)) {
                // Turns property lotId into column name LotId. add uses this both as the column
                // and to match NssModel.seqNo, so seqNo has to be written in this capitalised form
                // to be skipped.
                pd.setDisplayName(pd.getName().substring(0, 1).toUpperCase(Locale.US) + pd.getName().substring(1));
                mappedProps.put(pd.getReadMethod().getName(), pd);
            }
        }
    }

    public NssTrx begin() {
        Assert.notNull(ptm, "TransactionManager is null");

        final NssTrx nt = new NssTrx();
        nt.setTransactionStatus(ptm.getTransaction(trxDef));
        return nt;
    }

    /**
     * Refuses a missing manager, holder or status, and a completed status, so a second commit or
     * rollback of one NssTrx fails here before reaching the manager.
     */
    void chkTrxState(final NssTrx nt) {
        Assert.notNull(ptm, "TransactionManager is null");
        Assert.notNull(nt, "NssTrx is null");
        Assert.notNull(nt.getTransactionStatus(), "NssTrx.ITS is null");
        Assert.isFalse(nt.getTransactionStatus().isCompleted(), "Transaction already completed");
    }

    public void commit(final NssTrx nt) {
        chkTrxState(nt);
        ptm.commit(nt.getTransactionStatus());
    }

    public void rollback(final NssTrx nt) {
        // A null holder is ignored, so a caller can roll back in a catch even when begin never
        // returned.
        if (null == nt) {
            return;
        }
        chkTrxState(nt);
        ptm.rollback(nt.getTransactionStatus());
    }

    public void add(final T o) {
        final Class<T> clz = getGenericType();
        // T must carry NssModel, or nm is null and the seqNo checks below throw
        // NullPointerException. The table itself is read from the object's own class, where the
        // inherited annotation also applies.
        final NssModel nm = clz.getAnnotation(NssModel.class);

        final StringBuffer sb = new StringBuffer(256);
        sb.append("INSERT INTO ");
        final String table = o.getClass().getAnnotation(NssModel.class).table();
        sb.append(table);
        sb.append(" (");
        final List<Object> vList = new ArrayList<>();
        // Columns and values are appended in the same pass, so the placeholders stay in step with
        // the column list whatever order the map yields.
        for (final PropertyDescriptor pd : mappedProps.values()) {
            final Method method = pd.getReadMethod();
            if (pd.getDisplayName().equals(nm.seqNo()))
                continue;

            final Object objV = ClassUtils.invoke(o, method);
            if (objV instanceof Collection<?>)
                continue;
            sb.append(pd.getDisplayName());
            sb.append(",");
            // A null value is bound as NULL.
            if (objV != null && objV.getClass().isEnum()) {
                vList.add(objV.toString());
            } else {
                vList.add(objV);
            }
        }
        // On Oracle the sequence column is appended last and filled with seqNo.NEXTVAL; on other
        // products it is left out of the statement. Example with LotId, Qty and seqNo SEQ_A on
        // Oracle: INSERT INTO T (LotId,Qty,SEQ_A) VALUES (?,?,SEQ_A.NEXTVAL).
        if (nm.seqNo().length() > 0 && getDbType().equals(ORACLE)) {
            sb.append(nm.seqNo() + ",");
        }

        sb.delete(sb.length() - 1, sb.length());
        sb.append(") VALUES (");

        for (int i = 0; i < vList.size(); i++)
            sb.append("?,");
        if (nm.seqNo().length() > 0 && getDbType().equals(ORACLE)) {
            sb.append(nm.seqNo() + ".NEXTVAL,");
        }
        sb.delete(sb.length() - 1, sb.length());
        sb.append(")");

        getJdbcTemplate().update(sb.toString(), vList.toArray());
    }

    final String MYSQL = "MySQL";
    final String ORACLE = "Oracle";
    final String MSSQL = "Microsoft SQL Server";

    /**
     * Opens and closes a connection on each call, so add asks twice per insert. A SQLException
     * yields an empty name, which never equals ORACLE.
     */
    private String getDbType() {
        String dbtype = "";
        try (Connection con = getJdbcTemplate().getDataSource().getConnection()) {
            dbtype = con.getMetaData().getDatabaseProductName();
        } catch (final SQLException e) {
        }
        return dbtype;
    }

    public List<T> list(final String cmd, final Object... args) {
        final Class<T> clz = getGenericType();
        return getJdbcTemplate().query(cmd, args, new BeanPropertyRowMapper<>(clz));
    }

    public void update(final String cmd, final Object... args) {
        getJdbcTemplate().update(cmd, args);
    }

    public int getInt(final String sql, final Object... objects) {
        // queryForObject expects exactly one row; a NULL result fails when unboxed to int.
        return getJdbcTemplate().queryForObject(sql, Integer.class, objects);
    }

    public T get(final Object key) {
        final Class<T> clz = getGenericType();
        final NssModel nm = clz.getAnnotation(NssModel.class);
        final String table = nm.table();
        final String keyName = nm.key();

        final String cmd = "SELECT * FROM " + table + " WHERE " + keyName + "=?";

        try {
            // No row gives null; more than one row still throws from queryForObject.
            return getJdbcTemplate().queryForObject(cmd, new Object[] { key }, new BeanPropertyRowMapper<>(clz));
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    private Class<T> getGenericType() {
        // Works only when getClass() directly extends NssTemplate with a concrete class argument,
        // as in class LotDao extends NssTemplate<Lot>. A plain new NssTemplate<Lot>() or a deeper
        // subclass has no ParameterizedType superclass, and this cast throws.
        final ParameterizedType paramType = (ParameterizedType) getClass().getGenericSuperclass();
        return (Class<T>) paramType.getActualTypeArguments()[0];
    }

}
