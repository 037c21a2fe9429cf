package WelraTec;

/**
 * The privileges a schema provider grants, named as the columns of MySQL's mysql.user table.
 */
public enum PrivilegeType {
	Select_priv, Insert_priv, Show_db_priv, Show_view_priv, Execute_priv
}
