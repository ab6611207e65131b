package cn.talrador.data.api.util;

public class JobStep
{
}
