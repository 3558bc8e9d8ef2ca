/*
 * Reads the business_subcategory table, where each business code has a name and a status, and only
 * status '0' marks a business as runnable. getExecutableBusinesses and getAllBusinesses return
 * lists sorted by type_id, while isBusinessExecutable and getBusinessInfo look up one code. Every
 * method opens its own connection from the DatabaseConnection singleton and only reads. Each
 * releases its result set, statement and connection through closeResources in a finally block, and
 * SQL failures become RuntimeException.
 */
package com.fenvaza.mps.batch.service;

import com.fenvaza.mps.batch.util.DatabaseConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务控制服务类
 * 负责查询和管理业务指标表business_subcategory的数据
 */
public class BusinessControlService {
    
    private static final Logger logger = LoggerFactory.getLogger(BusinessControlService.class);
    
    private final DatabaseConnection dbConnection;
    
    public BusinessControlService() {
        this.dbConnection = DatabaseConnection.getInstance();
    }
    
    /**
     * 业务子类别信息实体类
     */
    public static class BusinessSubcategory {
        private String typeId;      // 业务代码 (BIZ001等)
        private String name;        // 业务名称
        private String status;      // 处理状态 (0可执行)
        
        public BusinessSubcategory(String typeId, String name, String status) {
            this.typeId = typeId;
            this.name = name;
            this.status = status;
        }
        
        // Getters and Setters
        public String getTypeId() {
            return typeId;
        }
        
        public void setTypeId(String typeId) {
            this.typeId = typeId;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public String getStatus() {
            return status;
        }
        
        public void setStatus(String status) {
            this.status = status;
        }
        
        @Override
        public String toString() {
            return String.format("BusinessSubcategory{typeId='%s', name='%s', status='%s'}", 
                               typeId, name, status);
        }
    }
    
    /**
     * 获取所有可执行的业务指标
     * status='0'的业务为可执行状态
     * 
     * @return 可执行的业务列表
     */
    public List<BusinessSubcategory> getExecutableBusinesses() {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List<BusinessSubcategory> businesses = new ArrayList<>();
        
        try {
            connection = dbConnection.getConnection();
            
            // The filter on status '0' is done in SQL, so rows with a null or other status never
            // reach the list. ORDER BY type_id sorts codes as strings, for example BIZ010 after
            // BIZ009.
            String sql = "SELECT type_id, name, status FROM business_subcategory WHERE status = '0' ORDER BY type_id";
            stmt = connection.prepareStatement(sql);
            rs = stmt.executeQuery();
            
            // An empty result leaves the list empty, so the method never returns null.
            while (rs.next()) {
                BusinessSubcategory business = new BusinessSubcategory(
                    rs.getString("type_id"),
                    rs.getString("name"),
                    rs.getString("status")
                );
                businesses.add(business);
            }
            
            // The count and each row are logged only after all rows have been read.
            logger.info("获取可执行业务指标数量: {}", businesses.size());
            for (BusinessSubcategory business : businesses) {
                logger.debug("可执行业务: {}", business);
            }
            
        } catch (SQLException e) {
            logger.error("获取可执行业务指标失败", e);
            throw new RuntimeException("获取可执行业务指标失败", e);
        } finally {
            closeResources(rs, stmt, connection);
        }
        
        // Returned after finally has released the resources. The list is fully built by then, so
        // closing does not affect it.
        return businesses;
    }
    
    /**
     * 检查指定业务是否可执行
     * 
     * @param typeId 业务代码
     * @return true表示可执行，false表示不可执行
     */
    public boolean isBusinessExecutable(String typeId) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            connection = dbConnection.getConnection();
            
            String sql = "SELECT status FROM business_subcategory WHERE type_id = ?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, typeId);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                String status = rs.getString("status");
                // Comparing from the literal side means a null status gives false instead of a
                // NullPointerException.
                boolean executable = "0".equals(status);
                logger.info("业务{}执行状态检查: status={}, executable={}", typeId, status, executable);
                return executable;
            } else {
                logger.warn("业务{}不存在于business_subcategory表中", typeId);
                // An unknown type_id counts as not executable rather than as an error. The return
                // value alone does not tell it apart from a disabled business, but getBusinessInfo
                // returning null does.
                return false;
            }
            
        } catch (SQLException e) {
            logger.error("检查业务执行状态失败: typeId={}", typeId, e);
            throw new RuntimeException("检查业务执行状态失败", e);
        } finally {
            closeResources(rs, stmt, connection);
        }
    }
    
    /**
     * 获取指定业务的详细信息
     * 
     * @param typeId 业务代码
     * @return 业务信息，如果不存在则返回null
     */
    public BusinessSubcategory getBusinessInfo(String typeId) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            connection = dbConnection.getConnection();
            
            // There is no status filter here, so disabled businesses are returned too; callers
            // must check getStatus themselves.
            String sql = "SELECT type_id, name, status FROM business_subcategory WHERE type_id = ?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, typeId);
            
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                BusinessSubcategory business = new BusinessSubcategory(
                    rs.getString("type_id"),
                    rs.getString("name"),
                    rs.getString("status")
                );
                logger.debug("获取业务信息: {}", business);
                return business;
            } else {
                logger.warn("业务{}不存在", typeId);
                return null;
            }
            
        } catch (SQLException e) {
            logger.error("获取业务信息失败: typeId={}", typeId, e);
            throw new RuntimeException("获取业务信息失败", e);
        } finally {
            closeResources(rs, stmt, connection);
        }
    }
    
    /**
     * 获取所有业务指标（包括可执行和不可执行）
     * 
     * @return 所有业务列表
     */
    public List<BusinessSubcategory> getAllBusinesses() {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List<BusinessSubcategory> businesses = new ArrayList<>();
        
        try {
            connection = dbConnection.getConnection();
            
            // Same mapping as getExecutableBusinesses but without the status filter, so rows of
            // every status are included.
            String sql = "SELECT type_id, name, status FROM business_subcategory ORDER BY type_id";
            stmt = connection.prepareStatement(sql);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                BusinessSubcategory business = new BusinessSubcategory(
                    rs.getString("type_id"),
                    rs.getString("name"),
                    rs.getString("status")
                );
                businesses.add(business);
            }
            
            logger.info("获取全部业务指标数量: {}", businesses.size());
            
        } catch (SQLException e) {
            logger.error("获取全部业务指标失败", e);
            throw new RuntimeException("获取全部业务指标失败", e);
        } finally {
            closeResources(rs, stmt, connection);
        }
        
        return businesses;
    }
    
    /**
     * 关闭数据库资源
     */
    private void closeResources(ResultSet rs, PreparedStatement stmt, Connection connection) {
        // Same release order and error handling as in BatchStatusService: result set, then
        // statement, then connection, with each close failure only logged.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.error("关闭ResultSet失败", e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                logger.error("关闭PreparedStatement失败", e);
            }
        }
        if (connection != null) {
            dbConnection.closeConnection(connection);
        }
    }
}
