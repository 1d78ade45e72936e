// Stand-in for NeoForge's IAttachmentHolder: something that carries attachment data by type.
package net.neoforged.neoforge.attachment;

public interface IAttachmentHolder {
    <T> T getData(AttachmentType<T> type);

    <T> T setData(AttachmentType<T> type, T data);

    boolean hasData(AttachmentType<?> type);
}
