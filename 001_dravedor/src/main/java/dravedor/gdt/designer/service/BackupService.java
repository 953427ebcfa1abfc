/*
 * Snapshots the GDT layers root and the Server LayerProject folder into a unique temporary
 * directory, and can later roll both back from that copy. The constructor fixes where the snapshot
 * goes. backup records where the two live folders are while it copies them, and restore needs
 * those recorded locations, so backup must finish before restore is called. Restoring goes through
 * replaceDir, which makes each live tree mirror its copy: missing folders are created, files are
 * overwritten from the copy, and extra files and emptied folders are removed. Locked files are
 * logged and skipped, so the rollback carries on past them.
 */
package dravedor.gdt.designer.service;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.ui.LayerChainPage;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 备份服务类。
 */
public class BackupService {

    private static Logger log = Logger.getLogger(BackupService.class);
    /**
     * Snapshot folder unique to this instance; the random UUID keeps two services from writing
     * into the same temp/Backup subfolder.
     */
    private File bakupDir;
    /**
     * Live layers root and LayerProject folder, both set only by backup; until then they are null.
     */
    private File layersRoot;
    private File layerProject;

    /**
     * 构造方法。
     */
    public BackupService() {
        bakupDir = new File(LayerChainPage.getTempFileDir(), "Backup/" + UUID.randomUUID().toString());//临时目录结构 temp/Backup/uuid
        // The folder is created up front because copyDirectoryToDirectory copies into an existing
        // destination parent.
        bakupDir.mkdirs();
    }

    /**
     * 返回备份layers目录。
     * 
     * @return
     */
    public File getBackupLayersRoot() {
        // Returns null until backup has run, because layersRoot is assigned there.
        return layersRoot;
    }

    /**
     * 对GDT本地环境做备份。
     * 
     * @param monitor
     */
    public void backup(IProgressMonitor monitor) {
        try {
            // Reports two units of work in total (one per folder), which the caller's task total
            // should allow for.
            monitor.subTask("正在备份layers目录");
            log.info("正在备份layers目录");
            // 备份layersRoot
            LayerLocator layerLocator = (LayerLocator)ObjectContainer.getInstance(LayerLocator.class);
            layersRoot = layerLocator.getLayersRoot();
            // Copies the whole tree to bakupDir/<folder name>; restore later reads it back from
            // bakupDir/layers, so it relies on the layers root folder being named "layers".
            FileUtils.copyDirectoryToDirectory(layersRoot, bakupDir);

            monitor.worked(1);
            // 备份LayerProject
            monitor.subTask("正在备份LayerProject目录");
            log.info("正在备份LayerProject目录");
            layerProject = new File(ProjectConstants.getBasePath(), "Project/Server/LayerProject");
            FileUtils.copyDirectoryToDirectory(layerProject, bakupDir);

            monitor.worked(1);
        } catch (Exception e) {
            log.error("备份失败", e);
            // Any copy failure stops the backup and is rethrown unchecked; if the first copy
            // fails, layerProject stays null.
            throw new RuntimeException(e);
        }
    }

    /**
     * 还原备份。
     */
    public void restore() {
        try {
            // layers 目录 
            log.info("正在还原layers目录");
            // Requires a completed backup; with layersRoot still null this line throws a
            // NullPointerException, which the catch below wraps.
            replaceDir(bakupDir.getAbsolutePath() + "/layers", layersRoot.getAbsolutePath());
            // LayerProject 目录
            log.info("正在还原LayerProject目录");
            replaceDir(bakupDir.getAbsolutePath() + "/LayerProject", layerProject.getAbsolutePath());
        } catch (Exception e) {
            log.error("还原失败", e);
            // The message carries the backup path; restore never deletes that folder, so the copy
            // is still there after a failure.
            throw new RuntimeException(String.format("还原失败，备份目录【%s】", bakupDir.getAbsolutePath()), e);
        }
    }

    /**
     * 用 sourceDir 的文件与结构替换 targetDir：先补齐 targetDir 中缺失的目录，再用 sourceDir 的文件覆盖替换，最后删除 targetDir 中 sourceDir 没有的文件与空目录。
     * 
     *
     * @param sourceDirPath
     * @param targetDirPath
     */
    private void replaceDir(String sourceDirPath, String targetDirPath) {
        // Holds target-side paths (the source path re-rooted under targetDir) for every file and
        // folder in the copy; later steps use it to decide what to overwrite and what to delete.
        Set<Path> backupFilesAndDirs = new HashSet<>();
        Set<Path> targetFilesAndDirs = new HashSet<>();

        Path sourceDir = Paths.get(sourceDirPath);
        Path targetDir = Paths.get(targetDirPath);

        try {
            // First walk: record each copied entry under its target location and create any folder
            // the target lacks. This happens before the copy loop so that every file copy has a
            // parent folder to land in.
            Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path targetPath = targetDir.resolve(sourceDir.relativize(file));
                    backupFilesAndDirs.add(targetPath);

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path targetPath = targetDir.resolve(sourceDir.relativize(dir));
                    backupFilesAndDirs.add(targetPath);

                    if (!Files.exists(targetPath)) {
                        Files.createDirectories(targetPath);
                    }

                    return FileVisitResult.CONTINUE;
                }
            });

            Files.walkFileTree(targetDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    targetFilesAndDirs.add(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    targetFilesAndDirs.add(dir);
                    return FileVisitResult.CONTINUE;
                }
            });

            // 将备份文件和sourceDir的差异文件对齐
            for (Path backupFilePath : backupFilesAndDirs) {
                if (Files.isDirectory(backupFilePath)) {
                    continue;
                }
                // 得到文件在目标目录的相对路径
                Path relativePath = targetDir.relativize(backupFilePath);
                // 对应的sourceDir中的文件
                Path sourceFilePath = sourceDir.resolve(relativePath);

                try {
                    Files.copy(sourceFilePath, backupFilePath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A failed copy is logged and the loop goes on, so a locked file leaves the
                    // restore partial instead of aborting it.
                    log.error("文件替换失败，文件可能被占用：" + backupFilePath, e);
                }
            }

            // 删除 targetDir 目录下除了sourceDir中的文件与目录
            Files.walkFileTree(targetDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // A folder that still has content, such as a locked file that failed to
                    // delete, is left in place.
                    if (exc == null && !dir.equals(targetDir) && !backupFilesAndDirs.contains(dir) && isEmptyDir(dir)) {
                        try {
                            Files.delete(dir);
                        } catch (IOException e) {
                            log.error("文件夹删除失败，文件夹可能被占用 :" + dir, e);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (!backupFilesAndDirs.contains(file)) {
                        try {
                            Files.delete(file);
                        } catch (IOException e) {
                            log.error("文件删除失败，文件可能被占用: " + file, e);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.error("恢复失败", e);
            throw new RuntimeException("备份恢复失败", e);
        }
    }

    private static boolean isEmptyDir(Path dir) throws IOException {
        // Files.list keeps a directory handle open; try-with-resources closes it once the entries
        // are counted.
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.count() == 0;
        }
    }

}
